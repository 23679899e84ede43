/*
 * Holds the fields of a 44-byte PCM WAVE header and writes audio through two streams the caller
 * attaches: samples go to RawData and the header goes to RawHeader. The sample helpers encode each
 * level as a little-endian value for the current bit depth, and they write it a second time when
 * there are two channels. writeHeader must run after all samples are added, because
 * finalizeMetaData takes the data size from RawData.size(). writeBody then closes RawData, appends
 * the named file's bytes after whatever RawHeader holds, and deletes that file. Load goes the
 * other way: it parses a header with readHeader and copies the data block into RawData.
 */
package co.ellazo.restalgia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WAVEFile {
  private String   FileName;
  /**
   * Each header field keeps the int or short value that is read or written; intToByteArray and
   * shortToByteArray turn them into little-endian bytes.
   */
  private int      Magic;
  private int      Size;
  private int      Format;

  private int      SubChunk1ID;
  private int      SubChunk1Size;
  private short    AudioFormat;
  private short    Channels;
  private int      SampleRate;
  private int      ByteRate;
  private short    BlockAlign;
  private short    BitsPerSample;

  private int      SubChunk2ID;
  private int      SubChunk2Size;
  /**
   * Both streams are null until attached. The add methods, Load and finalizeMetaData use RawData,
   * while readHeader, writeHeader and writeBody write to RawHeader.
   */
  public  DataOutputStream RawData;     // Raw PCM Data
  public  DataOutputStream RawHeader;   // WAV file header

  public final static int encLinear8Bit = 8;
  public final static int encLinear16Bit = 16;
  public final static int encLinear24Bit = 24;
  public final static int encLinear32Bit = 32;
  public final static int chnMono = 1;
  public final static int chnStereo = 2;

  public final static int defWAVEMagic = 0x46464952;
  public final static int defWAVESubChunk1ID = 0x20746d66;
  public final static int defWAVESubChunk2ID = 0x61746164;
  public final static int defWAVEDataSize = 0xffffffff;
  public final static int defWAVEFormat = 0x45564157;
  public final static int defWAVESubChunk1Size = 16;
  public final static short defWAVEAudioFormat = 1;
  public final static short defWAVEChannels = 2;
  final private static int defWAVESampleRate = 44100;
  final private static short defWAVEBitsPerSample = 16;
  /**
   * This equals 44100 samples × 2 channels × 2 bytes, and the block align of 4 is 2 channels × 2
   * bytes, so the defaults agree with what calculateMetaData derives.
   */
  final private static int defWAVEByteRate = 176400;
  final private static short defWAVEBlockAlign = 4;
  final private static int defWAVESubChunk2Size = 0;
  /**
   * Init stores this value until finalizeMetaData sets Size to the data byte count plus 36.
   */
  final private static int defWAVESize = -8;

  public void attachHDROutputStream(DataOutputStream os) {
    setRawHeader(os);
  }

  public void attachPCMOutputStream(DataOutputStream os) {
    setRawData(os);
  }

  public void calculateMetaData() {
    // Integer division turns bits into whole bytes: 44100 Hz, 2 channels and 16 bits give
    // 44100*2*2 = 176400 bytes per second and a 4-byte block.
    setByteRate(getSampleRate() * getChannels() * (getBitsPerSample()/8));
    setBlockAlign((short) (getChannels() * (getBitsPerSample()/8)));
  }

  /**
   * Requires RawData to be attached; the data size is the byte count written to it so far, and the
   * RIFF size is it plus the 36 header bytes that follow the size field.
   */
  public void finalizeMetaData() {
    setSubChunk2Size(getRawData().size());
    // For example, 1000 data bytes give a stored size of 1036.
    setSize(getSubChunk2Size()+36);
  }

  /**
   * Init first fills every field with its default, including the chunk IDs and sizes. The three
   * arguments then override those defaults, and calculateMetaData recomputes ByteRate and
   * BlockAlign from them. No stream is attached here.
   */
  public WAVEFile(int samplerate, short channels, short bitsPerSample) {
    Init();
    setSampleRate(samplerate);
    setChannels(channels);
    setBitsPerSample(bitsPerSample);
    calculateMetaData();
  }

  /**
   * Resets every header field to its default and the file name to untitled.wav, but leaves the two
   * streams as they are.
   */
  public void Init() {
    setFileName("untitled.wav");
    setMagic(defWAVEMagic);
    setSize(defWAVESize);
    setFormat(defWAVEFormat);
    setSubChunk1ID(defWAVESubChunk1ID);
    setSubChunk1Size(defWAVESubChunk1Size);
    setAudioFormat(defWAVEAudioFormat);
    setChannels(defWAVEChannels);
    setSampleRate(defWAVESampleRate);
    setByteRate(defWAVEByteRate);
    setBlockAlign(defWAVEBlockAlign);
    setBitsPerSample(defWAVEBitsPerSample);
    setSubChunk2ID(defWAVESubChunk2ID);
    setSubChunk2Size(defWAVESubChunk2Size);
  }

  /**
   * Maps -1..1 to 1..255 for unsigned 8-bit PCM, with 0 at the midpoint 128.
   */
  public void add8Bit(double value) {
    // The cast truncates toward zero: 0.5 gives 191.5, which becomes 191. A value of 1.0 gives
    // 255.0, which the cast keeps as the bit pattern 0xFF that write emits.
    byte b = (byte) (value * 127 + 128);
    try {
      RawData.write(b);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void add16Bit(long value) {
    try {
      // The long is narrowed to its low 16 bits and written low byte first.
      RawData.write(shortToByteArray((short) value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void add32Bit(long value) {
    try {
      // The long is narrowed to its low 32 bits and written low byte first.
      RawData.write(intToByteArray((int) value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public short asByte(byte b) {
    // Masking widens a signed byte to the range 0..255; for example, -1 becomes 255.
    return (short) (b & 0xFF);
  }

  public void addSquareWave(double duration, double amplitude, double resting_state) {
    // The duration is in microseconds.
    if (duration < 1) return;        // No sub-microsecond durations

    // At 44100 Hz, a duration of 1000 µs gives round(44.1) = 44 samples, so the wave is 22 resting
    // samples followed by 22 active samples.
    long neededSamples = Math.round(getSampleRate() * (duration / 1000000));
    long halfSamples = Math.round(neededSamples / 2);

    long i;

    // Stereo repeats each sample, so both channels carry it.
    for (i=0; i<halfSamples; i++) {
      switch (getBitsPerSample()) {
        case encLinear8Bit:
          // Add the resting state of the device bit
          add8Bit(resting_state);
          // If stereo, repeat it again
          if (getChannels() == chnStereo) {
            add8Bit(resting_state);
          }
          break;
        case encLinear16Bit:
          // Levels in -1..1 are scaled to the signed 16-bit range; for example, 0.5 gives 16383.5,
          // which the cast truncates to 16383.
          add16Bit((short) (resting_state * 32767));
          if (getChannels() == chnStereo) add16Bit((short) (resting_state * 32767));
          break;
        case encLinear32Bit:
          // The same scaling as the 16-bit case, but to the signed 32-bit range.
          add32Bit((int) (resting_state * 2147483647.0));
          if (getChannels() == chnStereo) add32Bit((int) (resting_state * 2147483647.0));
          break;
      }
    }

    // The second half holds the amplitude, so each call emits one cycle: resting level first, then
    // active level.
    for (i=0; i<halfSamples; i++) {
      switch (getBitsPerSample()) {
        case encLinear8Bit:
          // Add the active amplitude of the device bit
          add8Bit(amplitude);
          // If stereo, repeat it again
          if (getChannels() == chnStereo) {
            add8Bit(amplitude);
          }
          break;
        case encLinear16Bit:
          add16Bit((short) (amplitude * 32767.0));
          if (getChannels() == chnStereo) add16Bit((short) (amplitude * 32767.0));
          break;
        case encLinear32Bit:
          add32Bit((int) (amplitude * 2147483647.0));
          if (getChannels() == chnStereo) add32Bit((int) (amplitude * 2147483647.0));
          break;
      }
    }
  }

  /**
   * Duration is in microseconds; the amplitude argument is not used, and every sample is the
   * silent midpoint for the current bit depth.
   */
  public void addSilence(double duration, double amplitude) {
    if (duration < 1) return;        // No sub-microsecond durations

    // At 44100 Hz, 1000 µs again gives 44 samples per channel.
    long neededSamples = Math.round(getSampleRate() * (duration / 1000000));

    long i;
    for (i=0; i<neededSamples; i++) {
      switch (getBitsPerSample()) {
        // add8Bit(0) writes 128, the unsigned midpoint, while the 16-bit and 32-bit cases write a
        // signed zero.
        case encLinear8Bit:
          // Add the resting state of the device bit
          add8Bit(0);
          // If stereo, repeat it again
          if (getChannels() == chnStereo) {
            add8Bit(0);
          }
          break;
        case encLinear16Bit:
          add16Bit(0);
          if (getChannels() == chnStereo) add16Bit(0);
          break;
        case encLinear32Bit:
          add32Bit(0);
          if (getChannels() == chnStereo) add32Bit(0);
          break;
      }
    }
    System.out.println("Add silence = "+neededSamples);
    System.out.println(-1);
  }

  /** Convert four little-endian bytes to an integer
   * @param in Byte Array to Convert (Little Endian Four Bytes)
   * @return One Integer
   */
  public int byteArrayToInt(byte[] in) {
    ByteBuffer b = ByteBuffer.allocate(4);
    b.order(ByteOrder.LITTLE_ENDIAN);
    // The mark at position 0 lets reset rewind after the put, so getInt reads the same four bytes.
    // Only the first four bytes of in are used, and copyOfRange pads a shorter array with zeros.
    b.mark();
    b.put(Arrays.copyOfRange(in, 0, 4));
    b.reset();
    return b.getInt();
  }

  /**
   * Works like byteArrayToInt, but on two bytes; for example, {0x10, 0x27} gives 10000.
   */
  public short byteArrayToShort(byte[] in) {
    ByteBuffer b = ByteBuffer.allocate(2);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.mark();
    b.put(Arrays.copyOfRange(in, 0, 2));
    b.reset();
    return b.getShort();
  }


  /**
   * The result is little-endian: 16 becomes {16, 0, 0, 0}, the same layout that writeHeader and
   * the add methods emit.
   */
  public byte[] intToByteArray(int in) {
    ByteBuffer b = ByteBuffer.allocate(4);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(in);
    return b.array();
  }

  public byte[] shortToByteArray(short in) {
    ByteBuffer b = ByteBuffer.allocate(2);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putShort(in);
    return b.array();
  }

  public void Dump() {
    System.out.println("*** Num channels    = "+getChannels());
    System.out.println("*** Bits per sample = "+getBitsPerSample());
    System.out.println("*** Sample rate     = "+getSampleRate());
  }

  /**
   * Needs both streams attached, because readHeader copies the header into RawHeader and the data
   * block goes into RawData. The header is taken to be exactly 44 bytes, so the data is read from
   * byte 44 onward. Returns false on a bad header, on a bad size, or after an I/O error.
   */
  public boolean Load(String filename) {
    try (DataInputStream infile = new DataInputStream(new FileInputStream(filename))) {
      // A data size that is negative or larger than the rest of the file is rejected.
      if (readHeader(infile) && getSubChunk2Size() >= 0 && getSubChunk2Size() <= infile.available()) {
        // Read the raw data
        byte[] datablock = new byte[getSubChunk2Size()];
        infile.readFully(datablock);
        // Store the raw data in RawData
        RawData.write(datablock);
        return true;
      } else {
        System.out.println("*** unable to load "+filename);
        return false;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Call this after writeHeader so the header comes before the data. RawData is closed before the
   * named file is read, then the file is copied in chunks of up to 4096 bytes. Finally RawHeader
   * is closed and the file is deleted.
   */
  public boolean writeBody(String filename) {
    try {
      RawData.close();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // On failure, this returns false with RawData already closed, and the file is kept.
    try (DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
      byte[] chunk = new byte[4096];
      int len;
      while ((len = is.read(chunk)) > 0) {
        RawHeader.write(chunk,0,len);
      }
      is.close();
      RawHeader.close();
      // Delete the temp file
      new File(filename).delete();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * First recomputes the derived fields, and the sizes from RawData's current byte count. Then it
   * writes the fields in file order into 44 bytes: nine 4-byte ints and four 2-byte shorts, each
   * little-endian.
   */
  public boolean writeHeader() {
    calculateMetaData();
    finalizeMetaData();
    ByteBuffer b = ByteBuffer.allocate(44);
    b.mark();
    b.reset();
    b.put(intToByteArray(getMagic()));
    b.put(intToByteArray(getSize()));
    b.put(intToByteArray(getFormat()));
    b.put(intToByteArray(getSubChunk1ID()));
    b.put(intToByteArray(getSubChunk1Size()));
    b.put(shortToByteArray(getAudioFormat()));
    b.put(shortToByteArray(getChannels()));
    b.put(intToByteArray(getSampleRate()));
    b.put(intToByteArray(getByteRate()));
    b.put(shortToByteArray(getBlockAlign()));
    b.put(shortToByteArray(getBitsPerSample()));
    b.put(intToByteArray(getSubChunk2ID()));
    b.put(intToByteArray(getSubChunk2Size()));
    try {
      RawHeader.write(b.array());
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean Save(String filename) {
    return true;
  }
  /**
   * Reads exactly 44 bytes and decodes each field at a fixed offset. The fields are overwritten
   * even when the check below fails, and only the first field is checked. A stream shorter than 44
   * bytes ends in an EOFException, which is printed, and the method returns false.
   */
  public boolean readHeader(DataInputStream infile) {
    // 44-byte header block (all integers stored in Little-Endian fashion)
    byte[] tmpInt = new byte[4];
    byte[] tmpShort = new byte[2];
    byte[] headerBlock = new byte[44];

    try {
      // Read the entire header
      infile.readFully(headerBlock);

      // Block 01
      tmpInt = Arrays.copyOfRange(headerBlock, 0, 4);
      setMagic(byteArrayToInt(tmpInt));               // Bytes 1-4

      // Block 02
      tmpInt = Arrays.copyOfRange(headerBlock, 4, 8);
      setSize(byteArrayToInt(tmpInt));                // Bytes 5-8

      // Block 03
      tmpInt = Arrays.copyOfRange(headerBlock, 8, 12);
      setFormat(byteArrayToInt(tmpInt));               // Bytes 9-12

      // Block 04
      tmpInt = Arrays.copyOfRange(headerBlock, 12, 16);
      setSubChunk1ID(byteArrayToInt(tmpInt));         // Bytes 13-16

      // Block 05
      tmpInt = Arrays.copyOfRange(headerBlock, 16, 20);
      setSubChunk1Size(byteArrayToInt(tmpInt));       // Bytes 17-20

      // Block 06
      tmpShort = Arrays.copyOfRange(headerBlock, 20, 22);
      setAudioFormat(byteArrayToShort(tmpShort));         // Bytes 21-22

      // Block 07
      tmpShort = Arrays.copyOfRange(headerBlock, 22, 24);
      setChannels(byteArrayToShort(tmpShort));            // Bytes 23-24

      // Block 08
      tmpInt = Arrays.copyOfRange(headerBlock, 24, 28);
      setSampleRate(byteArrayToInt(tmpInt));          // Bytes 25-28

      // Block 09
      tmpInt = Arrays.copyOfRange(headerBlock, 28, 32);
      setByteRate(byteArrayToInt(tmpInt));            // Bytes 29-32

      // Block 10
      tmpShort = Arrays.copyOfRange(headerBlock, 32, 34);
      setBlockAlign(byteArrayToShort(tmpShort));          // Bytes 33-34

      // Block 11
      tmpShort = Arrays.copyOfRange(headerBlock, 34, 36);
      setBitsPerSample(byteArrayToShort(tmpShort));       // Bytes 35-36

      // Block 12
      tmpInt = Arrays.copyOfRange(headerBlock, 36, 40);
      setSubChunk2ID(byteArrayToInt(tmpInt));         // Bytes 37-40

      // Block 13
      tmpInt = Arrays.copyOfRange(headerBlock, 40, 44);
      setSubChunk2Size(byteArrayToInt(tmpInt));       // Bytes 41-44

      if (getMagic() != defWAVEMagic) { return false; }

      // Only a header that passed the check is copied unchanged into RawHeader, which must already
      // be attached.
      RawHeader.write(headerBlock);

      Dump();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public String getFileName() {
    return FileName;
  }

  public void setFileName(String fileName) {
    FileName = fileName;
  }

  public int getMagic() {
    return Magic;
  }

  public void setMagic(int magic) {
    Magic = magic;
  }

  public int getSize() {
    return Size;
  }

  public void setSize(int size) {
    Size = size;
  }

  public int getFormat() {
    return Format;
  }

  public void setFormat(int format) {
    Format = format;
  }

  public int getSubChunk1ID() {
    return SubChunk1ID;
  }

  public void setSubChunk1ID(int subChunk1ID) {
    SubChunk1ID = subChunk1ID;
  }

  public int getSubChunk1Size() {
    return SubChunk1Size;
  }

  public void setSubChunk1Size(int subChunk1Size) {
    SubChunk1Size = subChunk1Size;
  }

  public short getAudioFormat() {
    return AudioFormat;
  }

  public void setAudioFormat(short audioFormat) {
    AudioFormat = audioFormat;
  }

  public short getChannels() {
    return Channels;
  }

  public void setChannels(short channels) {
    Channels = channels;
  }

  public int getSampleRate() {
    return SampleRate;
  }

  public void setSampleRate(int sampleRate) {
    SampleRate = sampleRate;
  }

  public int getByteRate() {
    return ByteRate;
  }

  public void setByteRate(int byteRate) {
    ByteRate = byteRate;
  }

  public short getBlockAlign() {
    return BlockAlign;
  }

  public void setBlockAlign(short blockAlign) {
    BlockAlign = blockAlign;
  }

  public short getBitsPerSample() {
    return BitsPerSample;
  }

  public void setBitsPerSample(short bitsPerSample) {
    BitsPerSample = bitsPerSample;
  }

  public int getSubChunk2ID() {
    return SubChunk2ID;
  }

  public void setSubChunk2ID(int subChunk2ID) {
    SubChunk2ID = subChunk2ID;
  }

  public int getSubChunk2Size() {
    return SubChunk2Size;
  }

  public void setSubChunk2Size(int subChunk2Size) {
    SubChunk2Size = subChunk2Size;
  }

  public DataOutputStream getRawData() {
    return RawData;
  }

  public void setRawData(DataOutputStream rawData) {
    RawData = rawData;
  }

  public DataOutputStream getRawHeader() {
    return RawHeader;
  }

  public void setRawHeader(DataOutputStream os) { RawHeader = os; }
}
