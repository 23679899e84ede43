/*
 * Emulates a character-and-graphics display on a libGDX renderer. Text sent through put and
 * realPut is encoded into the 2048-cell TextMemory, using the interleaved row layout of
 * XYToOffset, and is mirrored into the base class's CharMem, ColourMem and AttrMem arrays. Each
 * frame, render reads TextMemory back and draws the glyphs into a DecalDuckScreen. Low-resolution
 * modes (width under 50) draw cubes from colour nibbles packed into TextMemory, while wider modes
 * show the displayed BitmapMemory page through DecalDuck decals, all seen by a perspective camera
 * that can orbit a look point. The class also listens to CPU events: timed accesses to operand
 * 49200 set the pitch of a pulse voice, a daemon thread pumps the audio device, and keys pass one
 * at a time from the input buffers into memory cell 49152.
 */
package co.ellazo.applehardware;

import peldetro.DecalDuck;
import peldetro.DecalDuckFont;
import peldetro.DecalDuckScreen;
import peldetro.IndexedVideoBuffer;

import co.ellazo.applesoft.ShapeEntry;
import co.ellazo.babblecore.CubePixel;
import co.ellazo.babblecore.Entity;
import co.ellazo.babblecore.Event;
import co.ellazo.babblecore.ThreadedInterpreter;
import co.ellazo.babblecore.VDU;
import co.ellazo.babblecore.VideoAttribute;
import co.ellazo.babblecore.VideoColor;
import co.ellazo.babblecore.VideoFontBank;
import co.ellazo.babblecore.VideoMode;
import co.ellazo.babblecore.VideoModeList;
import co.ellazo.babblecore.VideoPalette;
import co.ellazo.mos6502.Core6502;
import co.ellazo.mos6502.Event6502;
import co.ellazo.restalgia.BabbleAudioDevice;
import co.ellazo.restalgia.Instrument;
import co.ellazo.utils.PasUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

public class AppleVDU extends VDU implements Event6502 
{
public static final String AppleBeep="sounds/Apple2Sounds/Apple2Beep.wav";
public static final String AppleBoot="sounds/Apple2Sounds/Apple2Boot.wav";
/**
 * Step codes for drawShape, which reads up to three 3-bit codes from each shape byte. Codes 0 to 3
 * move the pen up, right, down or left without drawing, and codes 4 to 7 make the same moves while
 * drawing a line.
 */
public static final int ST_UP_WITHOUT_PLOT=0;
public static final int ST_RT_WITHOUT_PLOT=1;
public static final int ST_DN_WITHOUT_PLOT=2;
public static final int ST_LT_WITHOUT_PLOT=3;
public static final int ST_UP_WITH_PLOT=4;
public static final int ST_RT_WITH_PLOT=5;
public static final int ST_DN_WITH_PLOT=6;
public static final int ST_LT_WITH_PLOT=7;
public float forceAspect = 1.33333f;
public BitmapFont font=null;
public int width=640;
public int height=480;
/**
 * Start at the full window size and are recomputed every frame as a 4:3 area. The paddle
 * rectangles are derived from them.
 */
public int usablewidth=Gdx.graphics.getWidth();
public int usableheight=Gdx.graphics.getHeight();
/**
 * Size in screen pixels of one text cell, computed as the usable area divided by columns or rows.
 * For example, a usable width of 640 over 40 columns gives 16.
 */
public float pointsx = 12;
public float pointsy = 12;
public String fontname="fonts/font.ttf";
public ShapeRenderer shape;

public BitmapFont Apple2Normal=null;
public BitmapFont Apple2Invert=null;
public boolean flicker=false;

public ImmediateModeRenderer20 gl=new ImmediateModeRenderer20(false,true,0);
public PerspectiveCamera camera=new PerspectiveCamera(45, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
public boolean needsReset=true;
private VideoMode lastMode=null;
private Sound BeepSound;
private Sound BootSound;
private float ZX=0.1f;
private float YZ=0.1f;
/**
 * VOICE[0] carries the pulse tone shared by click, toot and the CPU-timed speaker. VOICE[1] plays
 * the custom waveform filled by passWaveBuffer.
 */
public BabbleAudioDevice audio=new BabbleAudioDevice(44100,8,1);
private Thread audThread;
/**
 * Angles in degrees that renderGraphics applies on every frame while any of them is nonzero, so
 * the camera keeps orbiting until all three are set back to zero.
 */
public void setOngoingRotation(float xy,float yz,float zx){
	camXY=xy;
	camYZ=yz;
	camZX=zx;
}
/**
 * Pixel offset of the usable area. In landscape it centres the area horizontally; in portrait it
 * pushes the area to the top (yoffset = height - usableheight).
 */
public int xoffset;
public int yoffset;
/**
 * Rounds to the nearest multiple, with halves rounding up: round(437,10) has remainder 7, which is
 * not below 5, so it gives 440, while round(434,10) gives 430. A negative num yields a negative
 * remainder, which is always below split, so -7 becomes 0.
 */
private int round(int num,int multipleOf)
{
    int temp=num%multipleOf;
    int split=multipleOf/2;
    if(temp<split){
        return num-temp;
    }
    else{
        return num+multipleOf-temp;
    }
}


/**
 * When true, translateChar maps codes 64-95 up to 128-159 and realPut stores new cells as normal
 * rather than with the current attribute. Codes 27 and 24 toggle it, but only while the attribute
 * is inverse.
 */
private boolean MouseKeys;


public boolean mouseKeys(){
	return MouseKeys;
}

public void setMouseKeys(boolean v){
	MouseKeys=v;
}



/**
 * Last character that reached realPut's control-code switch. It lets an LF that follows a CR be
 * skipped, so a CR LF pair advances only one line.
 */
private char lastChar=0;
@Override
public void plot(int x,int y,int c)
{
    // In an all-text mode the point lands in CharMem as '*' at half the y. For example,
    // plot(5,9,c) with 40 columns writes cell 5+40*4=165. Points outside the grid are dropped.
    if(VideoMode.Rows==VideoMode.ActualRows){
        y/=2;
        if(x<0) return;
        if(x>=VideoMode.Columns) return;
        if(y<0) return;
        if(y>=VideoMode.Rows) return;
        CharMem[x+VideoMode.Columns*y]='*';
    } else {
        super.plot(x,y,c);
    }
}
public boolean Portrait=false;
@Override 
public void insertCharToBuffer(Entity ent,char ch){
    // Refreshing the timestamp keeps purgeKeyBuffer from discarding a key that has only just
    // arrived.
    super.insertCharToBuffer(ent,ch);
    lastKeyBufferRead=System.currentTimeMillis();
}
@Override
public void processKeyBuffer(Entity ent){
    PaddleVar=ent.GetVar("joypad");

    // FeedBuffer is drained before Buffer, and only one character moves per call.
    if(FeedBuffer.length()>0){
        int i=FeedBuffer.charAt(0);
	// Cursor keys are turned into the control codes 11, 10, 8 and 21 before the case swap.
	if(i==CSR_UP) i=11;
	if(i==CSR_DOWN) i=10;
	if(i==CSR_LEFT) i=8;
	if(i==CSR_RIGHT) i=21;
        FeedBuffer=PasUtil.Delete(FeedBuffer,1,1);
        // Letter case is swapped, then bit 7 is set. For example, 'a' (97) becomes 65 and then 193
        // before it is stored in cell 49152.
        if(i>=65 && i<=90) i=(i+32); else
        if(i>=97 && i<=122) i=(i-32); 
        i=i|0x80;
        ent.Memory[49152]=i;
    } else if(Buffer.length()>0){
        int i=Buffer.charAt(0);
	if(i==CSR_UP) i=11;
	if(i==CSR_DOWN) i=10;
	if(i==CSR_LEFT) i=8;
	if(i==CSR_RIGHT) i=21;
        Buffer=PasUtil.Delete(Buffer,1,1);
        if(i>=65 && i<=90) i=(i+32); else
        if(i>=97 && i<=122) i=(i-32); 
        i=i|0x80;
        ent.Memory[49152]=i;
    }
    // The timestamp is refreshed even when both buffers are empty, so the purge interval counts
    // from the last poll, not the last key.
    lastKeyBufferRead=System.currentTimeMillis();
}

/**
 * Folds the code into 0-127 before the MouseKeys remap. For example, 200 recurses on 72, which
 * gives 136 with MouseKeys on and 72 with it off, and 300 recurses on 300%256=44. Codes 0-63,
 * 96-127 and negative codes come back unchanged.
 */
public int translateChar(int code){
    int result=code;
    if(code>=64 && code<=95){
	if(MouseKeys) result=128+(code%32);
	else result=code;
    }
    else
    if(code>=128 && code<=255){
	result=translateChar(code-128);
    }
    else
    if(code>255){
	result=translateChar(Math.abs(code)%256);
    }
    return result;
}



/**
 * Each shape byte holds up to three steps, taken from the low bits upward, and a zero byte ends
 * the shape. Pen moves of scl units are made in unrotated space, and each drawn segment is rotated
 * by deg about (x,y) and drawn with hgrLine into the current page. For example, byte 45 (binary
 * 101101) gives two right-with-plot steps, and its zero third step is skipped.
 */
public void drawShape(ShapeEntry shape,int x,int y,int scl,int deg,int c,boolean usecol)
{
    int ox=x;
    int oy=y;
    int px=0;
    int py=0;
    // Degrees are converted to radians. At deg 90 a right step (nx=scl, ny=0) is drawn with an X
    // offset of 0 and a Y offset of +scl.
    double r=(Math.PI*((double)deg/180));
    int ex=0;
    int ey=0;
    
    // LastX and LastY keep the shape's origin, not the point where the pen ends up.
    LastX=x;
    LastY=y;
    
    for(int i=0;i<shape.size();i++)
    {
        int b=shape.get(i);
    {
        if(b==0){
            break;
        }
        for(int s=0;s<3;s++){
            int v=b&7;
            // The third step has only the top bits of the byte, and a value of 0 there is treated
            // as padding rather than as an up move.
            if(!(s==2&&v==0)){
                boolean draw=false;
                int nx=px;
                int ny=py;
                switch(v){
                    case ST_UP_WITHOUT_PLOT:ny=py-scl;break;
                    case ST_UP_WITH_PLOT:ny=py-scl;draw=true;break;
                    case ST_RT_WITHOUT_PLOT:nx=px+scl;break;
                    case ST_RT_WITH_PLOT:nx=px+scl;draw=true;break;
                    case ST_DN_WITHOUT_PLOT:ny=py+scl;break;
                    case ST_DN_WITH_PLOT:ny=py+scl;draw=true;break;
                    case ST_LT_WITHOUT_PLOT:nx=px-scl;break;
                    case ST_LT_WITH_PLOT:nx=px-scl;draw=true;break;
                }
                if(draw){
                    int X1=ox+Trunc((px*Math.cos(r))-(py*Math.sin(r)));
                    int X2=ox+Trunc((nx*Math.cos(r))-(ny*Math.sin(r)));
                    int Y1=oy+Trunc((py*Math.cos(r))+(px*Math.sin(r)));
                    int Y2=oy+Trunc((ny*Math.cos(r))+(nx*Math.sin(r)));
				
                    if(usecol) AppleHiRES.hgrLine(BitmapMemory[CurrentPage%2],X1,Y1,X2,Y2,c);
                    else       AppleHiRES.hgrLine(BitmapMemory[CurrentPage%2],X1,Y1,X2,Y2,0-c);
                    ex=X2;
                    ey=Y2;
                }
                px=nx;
                py=ny;
            }
            b=b>>3;
        }
    }
    }
}

/**
 * The cast truncates toward zero, so both 0.7 and -0.7 become 0.
 */
private int Trunc(double d)
{
    return (int)d;
}

@Override
public void handleEvent(Event e){
    // Only a SPEED variable change is handled here. The new value sets the per-character delay
    // used by put.
    if(e.Name.equals("VARCHANGE") && e.Target.equals("SPEED")){
	Speed=e.IntParam;
    }
}
    
    
public AppleVDU(VideoMode vm)
{
    // Two palettes are built: avp with 16 entries for the low-resolution modes and havp with 8
    // entries for the others. Ten modes follow, indexes 0-4 with 80 columns and 5-9 with 40
    // columns.
    super(vm);
    MouseKeys=false;
    VideoPalette avp;
    
    avp=new VideoPalette();
    avp.add(new VideoColor(  0,  0,  0,255));
    avp.add(new VideoColor(144, 23, 64,255));
    avp.add(new VideoColor( 64, 44,165,255));
    avp.add(new VideoColor(208, 67,229,255));
    avp.add(new VideoColor(  0,105, 64,255));
    avp.add(new VideoColor(128,128,128,255));
    avp.add(new VideoColor( 47,149,229,255));
    avp.add(new VideoColor(191,171,255,255));
    avp.add(new VideoColor( 64, 36,  0,255));
    avp.add(new VideoColor(208,106, 26,255));
    avp.add(new VideoColor(128,128,128,255));
    avp.add(new VideoColor(255,150,191,255));
    avp.add(new VideoColor( 47,188, 26,255));
    avp.add(new VideoColor(191,211, 90,255));
    avp.add(new VideoColor(111,232,191,255));
    avp.add(new VideoColor(255,255,255,255));
    
    VideoPalette havp;
    havp=new VideoPalette();
    havp.add(new VideoColor(  0,  0,  0,255));
    havp.add(new VideoColor( 53,167, 51,255));
    havp.add(new VideoColor(174, 76,204,255));
    havp.add(new VideoColor(209,217,223,255));
    havp.add(new VideoColor( 18, 26, 32,255));
    havp.add(new VideoColor(174,105, 51,255));
    havp.add(new VideoColor( 53,138,204,255));
    havp.add(new VideoColor(224,224,224,255));
    
    VideoFontBank fnt;
    fnt=new VideoFontBank();
    
    VideoFontBank fnt80;
    fnt80=new VideoFontBank();
    // Index positions matter elsewhere: realPut's codes 17 and 18 pick modes 5 and 0, and text
    // colours are looked up in mode 6's palette.
    VideoModeList AvailableModes=new VideoModeList();
    // Text Low Res : 280 x 192 pixels, 80 x 24 text
    AvailableModes.add(new VideoMode(280,192,24,80, 24,  1,fnt80,havp,1,1.0));
    // Low Res      :  40 x  40 pixels, 80 x 24 text
    AvailableModes.add(new VideoMode( 40, 40,24,80,  4,  1,fnt80,avp ,1,0.5));
    // The second entry of each resolution differs from the first in height and in its fifth
    // argument, 0 instead of 4.
    AvailableModes.add(new VideoMode( 40, 48,24,80,  0,  1,fnt80,avp ,1,0.5));
    // Hi Res       : 280 x 160 pixels, 80 x 24 text
    AvailableModes.add(new VideoMode(280,160,24,80,  4,  1,fnt80,havp,2,1.0));
    AvailableModes.add(new VideoMode(280,192,24,80,  0,  1,fnt80,havp,2,1.0));
    
    
    // Text Low Res : 280 x 192 pixels, 40 x 24 text
    AvailableModes.add(new VideoMode(280,192,24,40, 24,  1,fnt,havp,1,1.0));
    // Low Res      :  40 x  40 pixels, 40 x 24 text
    AvailableModes.add(new VideoMode( 40, 40,24,40,  4,  1,fnt,avp ,1,0.5));
    AvailableModes.add(new VideoMode( 40, 48,24,40,  0,  1,fnt,avp ,1,0.5));
    // Hi Res       : 280 x 160 pixels, 40 x 24 text
    AvailableModes.add(new VideoMode(280,160,24,40,  4,  1,fnt,havp,2,1.0));
    AvailableModes.add(new VideoMode(280,192,24,40,  0,  1,fnt,havp,2,1.0));
    
    VideoModes=AvailableModes;
    // initDisplay must run before the DecalDuck is built, because the decals take
    // VideoMode.Palette from the mode that initDisplay selects.
    initDisplay(VideoModes.get(5)); // Text
    width=Gdx.graphics.getWidth();            
    height=Gdx.graphics.getHeight();
    startSound();
    startAudioThread();
    initPaddleHotspotsPortrait();
    // One decal grid of 280 by 192 cells, drawn with a round glow texture and sharing this class's
    // camera.
    screenDecals=new DecalDuck(280,192,1.0f,1.0f,1.0f,VideoMode.Palette,new TextureRegion(new Texture(Gdx.files.internal("images/pixel-glow-round.png"))),camera);
    buildFont();
    
    // Registers again as the CPU listener so that processCPUEvent receives the speaker accesses.
    CPU.setListener(this);
}
/**
 * Left and right halves of the strip below the usable area. In portrait they divide the space
 * under the display into two touch zones.
 */
public  Rectangle Paddle0;
public  Rectangle Paddle1;
public int[] PaddleLastX=new int[4];
public int[] PaddleLastY=new int[4];

public void initPaddleHotspotsPortrait(){
     // Example: a 1080x1920 portrait window gives usableheight 810, so Paddle0 is
     // (0,810,540,1110). In the constructor, usableheight still equals the window height, so both
     // rectangles start with zero height until render recomputes them.
     Paddle0=new Rectangle(0,usableheight,usablewidth/2,Gdx.graphics.getHeight()-usableheight);
     Paddle1=new Rectangle(usablewidth/2,usableheight,usablewidth/2,Gdx.graphics.getHeight()-usableheight);
}

public void click(){
     // Replaces voice 0's instrument, which is also the voice the CPU-driven tone uses.
     Instrument inst=new Instrument("WAVE=PULSE:VOLUME=1.0:ADSR=0,0,10,1");
     inst.apply(audio.VOICE[0]);
     audio.VOICE[0].play(40.0);
     Gdx.input.vibrate(100);
}

public void beep(){
	// The sound is loaded on first use, and the caller then blocks for 100 ms so that back-to-back
	// beeps stay audibly separate.
	if(BeepSound==null){
		BeepSound= Gdx.audio.newSound(Gdx.files.internal(AppleBeep));
	}
	BeepSound.play(1.0f);
	try {
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
}

public void toot(int f,int ms){
	// ms goes into the third ADSR field and also sets the vibration length.
	Instrument inst=new Instrument("WAVE=PULSE:VOLUME=1.0:ADSR=1,1,"+ms+",1");
	inst.apply(audio.VOICE[0]);
	audio.VOICE[0].play(f);
	Gdx.input.vibrate(ms);
}
public void startSound(){
	if(BootSound==null){
		BootSound= Gdx.audio.newSound(Gdx.files.internal(AppleBoot));
	}
	BootSound.play(1.0f);
}

@Override
public void realPut(char ch){
	// When a code 3 is waiting in Buffer, Speed is forced to 255 so that put adds no delay. The
	// character is still processed after the message is logged.
	if(PasUtil.Pos((char)3,Buffer)>0){
	   Speed=255;
	   System.err.println("ignore: "+ch);
	}
	int ox=CursorX;
	int oy=CursorY;
	
        // The order of checks below matters: a command is run on CR first, then a pending colour
        // byte is taken, then command text is collected, then redirected output is captured, and
        // only after that are control codes and printable characters handled.
        int addr=1024+XYToOffset(ox,oy);
	// A CR while collecting a command with text runs that text through the current entity's
	// dialect. A CR with an empty buffer falls through and is appended like any other character.
	if(ch=='\r' && doscommand && dosbuffer.length()>0){
		ThreadedInterpreter interp=ThreadedInterpreter.getInstance();
		Entity ent=interp.Entities.get(interp.Context);
		try{
			String s=dosbuffer;
			dosbuffer="";
	       		ent.Dialect.processDynamicCommand(ent,s);
		} catch(Exception e){
			// Command mode is off while the error is shown, so its message reaches the screen; it
			// is set again for the LF that follows.
			doscommand=false;
			// The entity's own error handler is tried first, and only if it declines does the
			// dialect report the exception. Failures inside that report are swallowed.
			if(!ent.HandleError()){
				try{
					ent.Dialect.handleException(ent, e);
				} catch(Exception ee){}
			}
			doscommand=true;
		}
		dosbuffer="";
		return;
	}
	// After code 6, the low four bits of the next character become the foreground colour and the
	// character itself is not shown. For example, 'A' (65) gives colour 1.
	if(nextbytecolor){
		FGColour=ch&0xf;
		nextbytecolor=false;
		return;
	}
	if(doscommand){
		// LF ends command collection without running anything. Every other character is appended
		// to the command.
		if(ch=='\n'){
			doscommand=false;
			return;
		}
		dosbuffer+=ch;
		return;
	}
		
	// While an output file is set, nothing reaches the screen. Characters are appended to the
	// external file one line per LF, and code 4 still starts a command.
	if(!OutChannel.equals("") && !doscommand){
		if(ch==4){
			doscommand=true;
			dosbuffer="";
			return;
		}
		CharacterCapture=CharacterCapture+""+ch;
		
		if(ch=='\n'){
			FileHandle fh=Gdx.files.external(OutChannel);
			fh.writeString(CharacterCapture, true);
			CharacterCapture="";
		}
		return;
	}
	reposition();
	switch(ch){
		case 0x07: /* beep */
			beep();
			break;
		case 0x04: dosbuffer="";doscommand=true;break;
		case 0x06: nextbytecolor=true;break;
		// CR moves down a line and then to the column start. The following LF is ignored because
		// lastChar is then '\r'.
		case 0x0d: lF();cR();break;
		case 0x0a: if(lastChar!='\r') lF(); break;
		case 14  :   Attribute=VideoAttribute.vaNORMAL;   break;
		case 15  :   Attribute=VideoAttribute.vaINVERSE;  break; 
		/* high-end: */
		
		case 17 :  setVideoMode(VideoModes.get(5)); break;
		case 18 :  setVideoMode(VideoModes.get(0)); break;
		
		/* mouse defy mode */
		case 25:
			clrHome();
			break;
		case 26:
			clearLine();
			break;
		case 27: 
			if(Attribute==VideoAttribute.vaINVERSE) setMouseKeys(true);
			break;
		case 24: 
			if(Attribute==VideoAttribute.vaINVERSE) setMouseKeys(false);
			break;
		case 28: //right
			cursorRight();
			break;
		case 29: 
			clearToEOL();
			break;
		case 11: 
			clearToBottom();
			break;
		case 12: 
			clrHome();
			break;
		case 8 : 
		// Backspace is accepted both with and without bit 7 set, and 0x87 beeps like 0x07.
		case 0x80|8 : // BACKSPACE
			backspace();
			break;
		case 9 :
			tAB();
			break;
		case 0x80|7:
			beep();
			break;
		default :
			// The encoded character goes to TextMemory at the offset of the cursor saved on entry,
			// with the colour in bits 16-23. The mirror arrays use the current cursor and advance
			// it only while the index is within CharMem.
			int os=XYToOffset(ox,oy);
			VideoAttribute oa=Attribute; // save orig. attr
		        // With SuppressFormat set, the attribute is forced to normal for encoding, so
		        // asciiToPoke adds 128, and the caller's attribute is restored straight after.
		        if(SuppressFormat) Attribute=VideoAttribute.vaNORMAL; // make sure it's set right
			TextMemory[os]=(asciiToPoke(ch))|((FGColour&0xff)<<16);
			if(SuppressFormat) Attribute=oa; // Ok now
			// For example, with 40 columns a cursor at (3,2) gives index 83.
			int i=CursorX+CursorY*VideoMode.Columns;
			if(i<CharMem.length){
					CharMem[i]=ch;
					ColourMem[i]=FGColour+(BGColour*16);
					if(!MouseKeys)AttrMem[i]=Attribute;
					else          AttrMem[i]=VideoAttribute.vaNORMAL;
					cursorRight();
			}
			break;
	}
        // Only reached through the switch, so the early returns above leave lastChar as it was.
        lastChar=ch;
        
        
}

@Override
public void put(char ch){
	// Speed 0 is treated as 255, which means no delay. The delay is 50*(255-s)/255 ms, so Speed
	// 128 gives 24 ms and 255 gives 0, and the pause comes after the character is drawn.
	int s=Speed;
	if(s==0) s=255;
	long msDelay=(long)(50*((255-s)/255.0f));
	realPut(ch);
	if(msDelay>0)
	try{
		Thread.sleep(msDelay);
	} catch (InterruptedException ie){}
}

@Override 
public void render(SpriteBatch batch,OrthographicCamera ocam){
	// The per-frame order is: silence the tone if it has gone stale, purge old keys, reset the
	// camera once per mode change, draw the backdrop, draw graphics, then draw text.
	monitorSound();
	purgeKeyBuffer();
	if(lastMode!=VideoMode){
		resetPerspective();
	}
	Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
	if(background!=null){
		batch.begin();
		batch.draw(background,0,0,Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
		batch.end();
	}
	renderGraphics(batch,ocam);
	lastMode=VideoMode;
	// Paddle rectangles are rebuilt from the usable size that this frame's text pass has just
	// computed.
	initPaddleHotspotsPortrait();
}
public void renderGraphics(SpriteBatch batch,OrthographicCamera ocam){
    // The depth buffer is cleared every frame. Graphics are drawn only in modes whose ActualRows
    // differ from Rows.
    updatePaddleValues();
    // Default 3D rendering asume standard 2D
    camera.far=1000;
    camera.near=1;
    suggestViewPort(camera);
    // Any nonzero ongoing angle orbits the camera again on each frame.
    if((camXY!=0) || (camYZ!=0) || (camZX!=0)) {
        cameraRotateAUTO(camXY,camYZ,camZX);
        camera.update();
    }
    Gdx.gl.glClearDepthf(1f);
    Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
    Gdx.gl.glDepthFunc(GL20.GL_LESS);
    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    Gdx.gl.glDepthMask(true);
    
    if((VideoMode.ActualRows!=VideoMode.Rows)){
      if(VideoMode.Width<50)
        drawCubesFromMemory(); // Lo Res GFX
      else
        {
	  
	  // Decals are rebuilt only when the displayed page has published changes. Otherwise the
	  // existing decals are simply drawn again.
	  if(BitmapMemory[DisplayPage].hasTransactions()) {
	   
	    screenDecals.updateViaPublishedChanges(BitmapMemory[DisplayPage]);
	  }
	  screenDecals.render(camera,VideoMode.Height);
	}
    }

    drawTextFromMemory(ocam);
    
}
/**
 * Draws one cube per nonzero low-resolution colour. Rows are flipped with 48-r-1 so that row 0
 * appears at the top.
 */
private void drawCubesFromMemory(){
    CubePixel cp=new CubePixel(0,0,0,1);
    gl.begin(camera.combined,GL20.GL_TRIANGLES);
    for(int r=0;r<VideoMode.Height;r++){
        for(int c=0;c<VideoMode.Width;c++){
            // The batch is flushed when fewer than 4*6*3 vertex slots remain, so no cube is split
            // across a flush.
            if(gl.getMaxVertices()-gl.getNumVertices()<4*6*3) gl.flush();
            int col=colorAt(c,r);
            if(col!=0){
                cp.x=c;
                cp.y=48-r-1;
                cp.z=0;
                cp.color=col;
                Cubes.drawCube(cp,gl);
            }
        }
    }
    gl.end();
}
/**
 * Same walk as drawCubesFromMemory, but it reads hi-res colours from the displayed page and draws
 * quads, flipping rows with 192-r-1.
 */
private void drawPointsFromMemoryWithQUADS(){
    CubePixel cp=new CubePixel(0,0,0,1);
    gl.begin(camera.combined,GL20.GL_TRIANGLES);
    for(int r=0;r<VideoMode.Height;r++){
        for(int c=0;c<VideoMode.Width;c++){
            if(gl.getMaxVertices()-gl.getNumVertices()<4*6*3) gl.flush();
            int col=AppleHiRES.hgrScreen(BitmapMemory[DisplayPage%2],c,r);
            if(col!=0){
                cp.x=c;
                cp.y=192-r-1;
                cp.z=0;
                cp.color=col;
                Cubes.drawQuad(cp,gl);
            }
        }
    }
    gl.end();
}
private DecalDuckFont pngFontNormal;
private DecalDuckFont pngFontInverse;
private DecalDuck screenDecals;
/**
 * Glyph decal grid, 280 by 192 with 40 by 24 cells at first. setVideoMode replaces it to match
 * each mode's columns and rows.
 */
private DecalDuckScreen screen=new DecalDuckScreen(280,192,40,24);
private DecalBatch dbatch;
private CameraGroupStrategy cgs=null;

 /**
  * The usable area is 4:3. In portrait it takes the full width and sits at the top; in landscape
  * it takes the full height and is centred. For example, a 1920x1080 landscape window gives
  * usablewidth 1440 and xoffset 240.
  */
 private void drawTextFromMemory(OrthographicCamera ocam){
    if( pngFontNormal==null) buildFont();
    
    int colindex=7;
    width=Gdx.graphics.getWidth();            
    height=Gdx.graphics.getHeight();
    float aspect=(float)width/height;
    if(Portrait){
        usablewidth=Gdx.graphics.getWidth();
        usableheight=(int)(Gdx.graphics.getWidth()*0.75f);
        xoffset=0;
        yoffset=Gdx.graphics.getHeight()-usableheight;
    } else {
        usableheight=Gdx.graphics.getHeight();
        usablewidth=(int)(Gdx.graphics.getHeight()*1.3333334f);
        xoffset=(width-usablewidth)/2;
        yoffset=0;
    }
    if( (usablewidth!=screen.getWidth())||
        (usableheight!=screen.getHeight())) screen.reposition(usablewidth,usableheight,xoffset,yoffset);
    pointsx = (float)usablewidth/(float)VideoMode.Columns;
    pointsy = (float)usableheight/(float)VideoMode.Rows;
    
    int DR = VideoMode.Rows-VideoMode.ActualRows;
    
	
    
    int Rows = VideoMode.Rows;
    int ARows = VideoMode.ActualRows;
    int Columns = VideoMode.Columns;

    float alpha=0.9f;
    if(flicker) alpha=(float)(0.8f+(Math.random()*0.1f));
    
    Color cc=new Color(1,1,1,alpha);
    Color inv_cc=new Color(0,0,0,alpha);
    
    // l cycles through 0-499 ms. Blinking cells show normal in the first half and inverse in the
    // second, and the cursor shows once l passes 250.
    long l=System.currentTimeMillis()%500;

    // Glyph scale is relative to 192 pixel rows, so a usableheight of 960 gives 5, and 80-column
    // modes halve the horizontal scale.
    float ff=(((float)usableheight)/192);
    if(Columns==40){
        pngFontNormal.setScale(ff,ff);
        pngFontInverse.setScale(ff,ff);
    } else {
        pngFontNormal.setScale(ff*0.5f,ff*1);
        pngFontInverse.setScale(ff*0.5f,ff*1);
    }
    pngFontNormal.setColor(cc);
    pngFontInverse.setColor(cc);
    Gdx.gl.glEnable(GL20.GL_BLEND);
    for(int r=0;r<Rows;r++){
        // Only the bottom ARows rows are drawn. For example, with Rows 24 and ARows 4, only rows
        // 20-23 appear.
        if(r<Rows-ARows) continue;
        for(int c=0;c<Columns;c++){
            float px=(c*pointsx)+xoffset;
            float py=(height)-(r*pointsy);
            if(Portrait) py=(height)-((r-1)*pointsy);
            
            int idx=(r*Columns)+c;
            int offset=XYToOffset(c,r);
            // Bits 16-23 of the cell select the colour from mode 6's palette.
            colindex=(TextMemory[offset]/65536)&0xff;
            Color colRec=VideoModes.get(6).Palette.get(colindex).toColor();
	    
            pngFontNormal.setColor(colRec);
            pngFontInverse.setColor(colRec);
            
            char memchar=(char)pokeToAscii(TextMemory[offset]);
            VideoAttribute a = pokeToAttribute(TextMemory[offset]);
	    
	    
            // Cells left above 255 by pokeToAscii are drawn shifted down by 96, so 256 becomes
            // glyph 160.
            if(memchar>=256){
		memchar-=256;
		memchar+=160;
                pngFontNormal.draw(""+memchar,c,r,screen.getCols(),screen.getRows(),screen.data);
            } else if(memchar>=32){
                // A backquote is drawn as a blank.
                if(memchar=='`') memchar=' ';
                if((a==VideoAttribute.vaBLINK && l<250) || (a==VideoAttribute.vaNORMAL))
                    pngFontNormal.draw(""+memchar,c,r,screen.getCols(),screen.getRows(),screen.data);
                else if(a==VideoAttribute.vaBLINK && l>=250) {
		    pngFontInverse.draw(""+memchar,c,r,screen.getCols(),screen.getRows(),screen.data);
                }
            } else if((memchar==32) && a==VideoAttribute.vaBLINK && l>=250){
                pngFontInverse.draw(""+memchar,c,r,screen.getCols(),screen.getRows(),screen.data);
            }
            if(a==VideoAttribute.vaINVERSE) {
		pngFontInverse.draw(""+memchar,c,r,screen.getCols(),screen.getRows(),screen.data);
            }
	    
            // Glyph 127 is drawn over the cell as the cursor.
            if((c==CursorX)&&(r==CursorY)&&isCursorVisible()&&(l>250)) {
                pngFontNormal.draw(""+(char)127,c,r,screen.getCols(),screen.getRows(),screen.data);
            }
	}
     }
     // The group strategy is created once, while a new DecalBatch is made and disposed on every
     // frame.
     if(cgs==null)
	cgs=new CameraGroupStrategy(ocam);
     dbatch=new DecalBatch(cgs);
     screen.render(dbatch,Columns*(Rows-ARows));
     dbatch.dispose();
}



/**
 * Same walk as drawPointsFromMemoryWithQUADS, but it emits one point per lit hi-res pixel.
 */
private void drawPointsFromMemory(){
    CubePixel cp=new CubePixel(0,0,0,1);
    gl.begin(camera.combined,GL20.GL_POINTS);
    for(int r=0;r<VideoMode.Height;r++){
        for(int c=0;c<VideoMode.Width;c++){
            if(gl.getMaxVertices()-gl.getNumVertices()<4*6*3) gl.flush();
            int col=AppleHiRES.hgrScreen(BitmapMemory[DisplayPage%2],c,r);
            if(col!=0){
                cp.x=c;
                cp.y=192-r-1;
                cp.z=0;
                cp.color=col;
                Cubes.drawPoint(cp,gl);
            }
        }
    }
    gl.end();
}
/**
 * Aims the camera at the centre of the graphics area. In portrait the aim is raised by using
 * viewportHeight/1.3 instead of half, and in landscape the area is widened evenly on both sides to
 * fill the viewport.
 */
private void resetLookAt(){
    float x1,y1,x2,y2;
    if(Portrait){
       x1=0;
       y2 = VideoMode.Height*Cubes.CubeHeight;
       x2 = VideoMode.Width*Cubes.CubeWidth;
       y1=y2-camera.viewportHeight;
    } else {
      y1=0;
      y2 = VideoMode.Height*Cubes.CubeHeight;
      x1= -((camera.viewportWidth - (VideoMode.Width*Cubes.CubeWidth))/2);
      x2=(VideoMode.Width*Cubes.CubeWidth)-x1;
    }

    float cx=((x2+x1)/2);
    float cy=y2-(camera.viewportHeight/2);
    if(Portrait) cy=y2-(camera.viewportHeight/1.3f);
    camera.lookAt(new Vector3(cx,cy,0));
    camera.update();
}
private void resetPerspective(){
    suggestViewPort(camera);
    // Portrait places the camera over the mode's centre, at z 560 for wide modes and 150 for
    // low-resolution ones. Landscape always uses (140,96,264), whatever the mode.
    if(Portrait){
	camera.position.x=( (VideoMode.Width/2) *Cubes.CubeWidth);
	camera.position.y=( (VideoMode.Height/2)*Cubes.CubeHeight);
	 if(VideoMode.Width>50)
	  camera.position.z=560;
	 else
	  camera.position.z=150;
    } else {
      int ww=280;
      int hh=192;
      camera.position.x=ww/2;
      camera.position.y=hh/2;
      camera.position.z=264;
    }
    camera.update();
}

/**
 * Draws from the mirror arrays rather than TextMemory. The batch must already be begun, as
 * BitmapFont.draw requires, and the cursor glyph here ignores isCursorVisible.
 */
public void renderCharacters(SpriteBatch batch){
    batch.setShader(null);
    if(Apple2Normal==null) buildFont();
    width=Gdx.graphics.getWidth();            
    height=Gdx.graphics.getHeight();
    float aspect=(float)width/height;
    if(Portrait){
        usablewidth=Gdx.graphics.getWidth();
        usableheight=(int)(Gdx.graphics.getWidth()*0.75f);
        xoffset=0;
        yoffset=Gdx.graphics.getHeight()-usableheight;
    } else {
        usableheight=Gdx.graphics.getHeight();
        usablewidth=(int)(Gdx.graphics.getHeight()*1.3333334f);
        xoffset=(width-usablewidth)/2;
        yoffset=0;
    }
    pointsx = (float)usablewidth/(float)VideoMode.Columns;
    pointsy = (float)usableheight/(float)VideoMode.Rows;
    
    int DR = VideoMode.Rows-VideoMode.ActualRows;
    
	
    
    int Rows = VideoMode.Rows;
    int ARows = VideoMode.ActualRows;
    int Columns = VideoMode.Columns;
    
    float alpha=0.9f;
    if(flicker) alpha=(float)(0.8f+(Math.random()*0.1f));
    
    Color cc=new Color(1,1,1,alpha);
    Color inv_cc=new Color(0,0,0,alpha);
    
    long l=System.currentTimeMillis()%500;
    
    float ff=(((float)usableheight)/192);
    if(Columns==40){
        Apple2Normal.getData().setScale(ff,ff);
        Apple2Invert.getData().setScale(ff,ff);
    } else {
        Apple2Normal.getData().setScale(ff*0.5f,ff*1);
        Apple2Invert.getData().setScale(ff*0.5f,ff*1);
    }
    Apple2Normal.setColor(cc);
    Apple2Invert.setColor(cc);
    for(int r=0;r<Rows;r++){
        if(r<Rows-ARows) continue;
        for(int c=0;c<Columns;c++){
            float px=(c*pointsx)+xoffset;
            float py=(height)-(r*pointsy);
            if(Portrait) py=(height)-((r-1)*pointsy);
	    
            int idx=(r*Columns)+c;
            int col=ColourMem[idx];
            VideoAttribute a = AttrMem[idx];
            // Cells above space draw by attribute; a space draws only in the inverse half of a
            // blink.
            if(CharMem[idx]>32){
                if((a==VideoAttribute.vaBLINK && l<250) || (a==VideoAttribute.vaNORMAL))
                    Apple2Normal.draw(batch,""+CharMem[idx],px,py);
                else if(a==VideoAttribute.vaBLINK && l>=250)
                        Apple2Invert.draw(batch,""+CharMem[idx],px,py);
            } else if((CharMem[idx]==32) && a==VideoAttribute.vaBLINK && l>=250){
                Apple2Invert.draw(batch,""+CharMem[idx],px,py);
            }
            if(a==VideoAttribute.vaINVERSE) {
                Apple2Invert.draw(batch,""+CharMem[idx],px,py);
            }
            if((c==CursorX)&&(r==CursorY)&&(l>250)) {
                Apple2Normal.draw(batch,""+(char)127,px,py);
            }
        }
    }
}
/**
 * Same decoding as drawTextFromMemory, but glyphs are drawn through the two BitmapFonts at pixel
 * positions instead of into the decal grid.
 */
public void renderCharactersFromMemory(SpriteBatch batch){
    batch.setShader(null);
    if(Apple2Normal==null) buildFont();
    int colindex=7;
    width=Gdx.graphics.getWidth();            
    height=Gdx.graphics.getHeight();
    float aspect=(float)width/height;
    if(Portrait){
        usablewidth=Gdx.graphics.getWidth();
        usableheight=(int)(Gdx.graphics.getWidth()*0.75f);
        xoffset=0;
        yoffset=Gdx.graphics.getHeight()-usableheight;
    } else {
        usableheight=Gdx.graphics.getHeight();
        usablewidth=(int)(Gdx.graphics.getHeight()*1.3333334f);
        xoffset=(width-usablewidth)/2;
        yoffset=0;
    }
    pointsx = (float)usablewidth/(float)VideoMode.Columns;
    pointsy = (float)usableheight/(float)VideoMode.Rows;
    
    int DR = VideoMode.Rows-VideoMode.ActualRows;
    
	
    
    int Rows = VideoMode.Rows;
    int ARows = VideoMode.ActualRows;
    int Columns = VideoMode.Columns;
    
    float alpha=0.9f;
    if(flicker) alpha=(float)(0.8f+(Math.random()*0.1f));
    
    Color cc=new Color(1,1,1,alpha);
    Color inv_cc=new Color(0,0,0,alpha);
    
    long l=System.currentTimeMillis()%500;
    
    float ff=(((float)usableheight)/192);
    if(Columns==40){
        Apple2Normal.getData().setScale(ff,ff);
        Apple2Invert.getData().setScale(ff,ff);
    } else {
        Apple2Normal.getData().setScale(ff*0.5f,ff*1);
        Apple2Invert.getData().setScale(ff*0.5f,ff*1);
    }
    Apple2Normal.setColor(cc);
    Apple2Invert.setColor(cc);
    
    for(int r=0;r<Rows;r++){
        if(r<Rows-ARows) continue;
        for(int c=0;c<Columns;c++){
            float px=(c*pointsx)+xoffset;
            float py=(height)-(r*pointsy);
            if(Portrait) py=(height)-((r-1)*pointsy);
            
            int idx=(r*Columns)+c;
            int offset=XYToOffset(c,r);
            colindex=(TextMemory[offset]/65536)&0xff;
            Color colRec=VideoModes.get(6).Palette.get(colindex).toColor();
            Apple2Normal.setColor(colRec);
            Apple2Invert.setColor(colRec);
            char memchar=(char)pokeToAscii(TextMemory[offset]);
            VideoAttribute a = pokeToAttribute(TextMemory[offset]);
            
            if(memchar>=256){
                  memchar=(char)(memchar-256+160);
                  Apple2Normal.draw(batch,""+memchar,px,py);
            } else if(memchar>' '){
                if(memchar=='`') memchar=' ';
                if((a==VideoAttribute.vaBLINK && l<250) || (a==VideoAttribute.vaNORMAL))
                    Apple2Normal.draw(batch,""+memchar,px,py);
                else if(a==VideoAttribute.vaBLINK && l>=250) {
                    Apple2Invert.draw(batch,""+memchar,px,py);
                }
            } else if((memchar==' ') && a==VideoAttribute.vaBLINK && l>=250){
                Apple2Invert.draw(batch,""+memchar,px,py);
            }
            if(a==VideoAttribute.vaINVERSE) {
                Apple2Invert.draw(batch,""+memchar,px,py);
            }
            if((c==CursorX)&&(r==CursorY)&&isCursorVisible()&&(l>250)) {
                Apple2Normal.draw(batch,""+(char)127,px,py);
            }
        }
    }
}
/**
 * Recomputes the usable area and cell size, then loads both glyph images as DecalDuckFonts that
 * share the two pixel textures used for 40 and 80 columns.
 */
public void buildFont(){
    width=Gdx.graphics.getWidth();            
    height=Gdx.graphics.getHeight();
    float aspect=(float)width/height;
    if(Portrait){
        usablewidth=Gdx.graphics.getWidth();
        usableheight=(int)(Gdx.graphics.getWidth()*0.75f);
        xoffset=0;
        yoffset=Gdx.graphics.getHeight()-usableheight;
    } else {
        usableheight=Gdx.graphics.getHeight();
        usablewidth=(int)(Gdx.graphics.getHeight()*1.3333334f);
        xoffset=(width-usablewidth)/2;
        yoffset=0;
    }
    
    pointsx = (float)usablewidth/(float)VideoMode.Columns;
    pointsy = (float)usableheight/(float)VideoMode.Rows;
    Pixmap tex40=new Pixmap(Gdx.files.internal("images/pixel-glow-square.png"));
    Pixmap tex80=new Pixmap(Gdx.files.internal("images/pixel-brick.png"));
    pngFontNormal=new DecalDuckFont(Gdx.files.internal("fonts/Pr21Normal_0.png"),32,192,7,8,1,0,tex40,tex80);
    pngFontInverse=new DecalDuckFont(Gdx.files.internal("fonts/Pr21Inverted_0.png"),32,192,7,8,1,0,tex40,tex80);
}


/*********************
 * CAMERA OPERATIONS *
 *********************/
public void cameraAdjust(float x,float y,float z){
    // Moves the camera position by the given deltas.
    camera.position.x=camera.position.x+x;
    camera.position.y=camera.position.y+y;
    camera.position.z=camera.position.z+z;
    camera.update();
}
public void cameraAdjustD(float x,float y,float z){
    // Adds to the view direction; the result is not renormalised here.
    camera.direction.x=camera.direction.x+x;
    camera.direction.y=camera.direction.y+y;
    camera.direction.z=camera.direction.z+z;
    camera.update();
}

public void cameraPosition(float x,float y,float z){
    // Like cameraAdjust, this adds the arguments to the position rather than setting it.
    camera.position.x=camera.position.x+x;
    camera.position.y=camera.position.y+y;
    camera.position.z=camera.position.z+z;
    camera.update();
}
/**
 * Point that the rotations orbit and that cameraRotateAUTO re-aims at. It starts at the centre of
 * a 280 by 192 frame.
 */
private  Vector3 look=new Vector3(140,96,0);
public void cameraLookAt(float x,float y,float z){
    camera.lookAt(x,y,z);
    look.x=x;
    look.y=y;
    look.z=z;
    camera.update();
}
public void cameraRot(float angle,float x,float y,float z){
    camera.rotate(angle,x,y,z);
    camera.update();
}
public void cameraRotateAUTO(float xy,float yz,float zx){
    // Each nonzero angle orbits the position and then re-aims, in the order XY, YZ, ZX.
    Vector3 dir=camera.up;
    if(xy!=0) {
        cameraRotateXY(xy);
        camera.lookAt(look);
    }
    if(yz!=0) {
        cameraRotateYZ(yz);
        camera.lookAt(look);
    }
    if(zx!=0) {
        cameraRotateZX(zx);
        camera.lookAt(look);
    }
}
/**
 * Example: with look (140,96) and position x=240, y=96, a 90 degree turn moves the camera to
 * x=140, y=196. z is untouched.
 */
public void cameraRotateXY(float angleDeg){
        Vector3 o=look;
        Vector3 v=camera.position;
        final float cos=MathUtils.cosDeg(angleDeg);
        final float sin=MathUtils.sinDeg(angleDeg);

        final float x=v.x;
        final float y=v.y;
        // Only the position turns, about the look point. cameraRotateAUTO re-aims the camera
        // afterwards.
        v.x=(cos*(x-o.x))-(sin*(y-o.y))+o.x;
        v.y=(sin*(x-o.x))+(cos*(y-o.y))+o.y;

        camera.update();
}
/**
 * Example: from position (140,96,264) with look (140,96,0), a 90 degree turn gives y=-168 and z=0,
 * so the camera swings below the look point.
 */
public void cameraRotateYZ(float angleDeg){
        Vector3 o=look;
        Vector3 v=camera.position;
        float cos=MathUtils.cosDeg(angleDeg);
        float sin=MathUtils.sinDeg(angleDeg);

        float y=v.y;
        float z=v.z;
        v.y=(cos*(y-o.y))-(sin*(z-o.z))+o.y;
        v.z=(sin*(y-o.y))+(cos*(z-o.z))+o.z;

        camera.update();
}
/**
 * Turns x and z about the look point; y is untouched.
 */
public void cameraRotateZX(float angleDeg){
        Vector3 o=look;
        Vector3 v=camera.position;
        float cos=MathUtils.cosDeg(angleDeg);
        float sin=MathUtils.sinDeg(angleDeg);

        float z=v.z;
        float x=v.x;
        v.z=(cos*(z-o.z))-(sin*(x-o.x))+o.z;
        v.x=(sin*(z-o.z))+(cos*(x-o.x))+o.x;

        camera.update();
	
}
public void cameraReset(){
    // The lock is taken on the camera being replaced, and the field then points to a fresh camera
    // that is reset to the mode's default view.
    synchronized(camera){
        camera=new PerspectiveCamera(45, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        resetPerspective();
    }
}
/**
 * Landscape fits the graphics height and derives the width from the window aspect; portrait fits
 * the width and derives the height. For example, a 1920x1080 window makes the landscape viewport
 * width about 1.78 times its height.
 */
public void suggestViewPort(PerspectiveCamera c){
    float sratio;
    if(!Portrait){
        float VPY = VideoMode.Height*Cubes.CubeHeight; // Viewport Y (Z is depth)
        float VPX = VideoMode.Width*Cubes.CubeWidth;
        sratio=(float)Gdx.graphics.getWidth()/(float)Gdx.graphics.getHeight();
        c.viewportHeight=VPY;
        c.viewportWidth=sratio*VPY;
        c.update();
    } else {
        float VPY = VideoMode.Height*Cubes.CubeHeight; // Viewport Y (Z is depth)
        float VPX = VideoMode.Width*Cubes.CubeWidth;
        sratio=(float)Gdx.graphics.getHeight()/(float)Gdx.graphics.getWidth();
        c.viewportHeight=VPX*sratio;
        c.viewportWidth=VPX;
        c.update();
    }
}
public float FPS=25;
public void initShader(ImmediateModeRenderer20 mygl){
    // Both shader sources are read from internal files and handed to the given renderer.
    String vertexShader = Gdx.files.internal("shaders/vertex.glsl").readString();
    String fragmentShader = Gdx.files.internal("shaders/fragment.glsl").readString();
    ShaderProgram shader=new ShaderProgram(vertexShader,fragmentShader);
    mygl.setShader(shader);
}

public int offsetToXY(int address)
{
    // Returns only the column, using the layout of the current mode's column count.
    if(VideoMode.Columns==80) return offsetToX80(address);
    return offsetToX40(address);
}
/**
 * Inverse of XYToOffset40: offset 301 gives 301%128=45, then 45%40=5.
 */
public int offsetToX40(int address)
{
    return (address%128)%40;
}
public int offsetToX80(int address)
{
    // In 80 columns, offsets at 1024 and above hold the even columns and lower offsets hold the
    // odd ones. For example, 1323 gives 2*3+0=6.
    int off=1; //true
    if(address>=1024) {
        off=0;//  false
    }
    return 2*((address%128)%40)+off;
}
public int offsetToY(int address)
{
    // Works for both layouts, since the 1024 bank adds 8 to address/128 and %8 removes it. For
    // example, 1323 gives 1*8+2=10, as 301 does.
    return ((address%128)/40)*8 + ((address/128)%8);
}
public int XYToOffset40(int x,int y)
{
    // Rows are interleaved: y%8 picks a 128-cell block and y/8 picks a 40-cell third. (5,10) gives
    // 256+40+5=301, and the largest, (39,23), gives 1015.
    return (y%8)*128+(y/8)*40+x;
}
public int XYToOffset80(int x,int y)
{
    int offset=0;
    // Even columns go 1024 higher, so 80-column offsets reach 2039 and still fit the 2048 cells.
    if((x%2)==0) offset=1024;
    return (y%8)*128+(y/8)*40+(x/2)+offset;
}
public int XYToOffset(int x,int y)
{
    if(VideoMode.Columns==80) return XYToOffset80(x,y);
    return XYToOffset40(x,y);
}
public int asciiToPoke(int v)
{
    // Values above 255 pass through unchanged. Otherwise the low seven bits are encoded for the
    // current attribute: normal 'A' (65) gives 193, inverse gives 65%32=1, and any other attribute
    // gives 64+1=65.
    if(v>255) return v;
    v=v&127;
    if(Attribute==VideoAttribute.vaNORMAL) return v+128;
    if(Attribute==VideoAttribute.vaINVERSE){
        if((v>=32) && (v<64))   return v;
        if((v>=96)&&(v<=127)) return v-64;
        return v%32;
    }
    if((v>=64) && (v<96)) return (64 + (v%32));
    if((v>=32)&&(v<64))   return (96 + (v%32));
    return v;
}
public boolean between(int v,int lo, int hi)
{
    return ((v>=lo) && (v<=hi));
}
public int pokeToAscii(int v)
{
    // Only the low 16 bits are kept, so the colour in bits 16 and up is ignored. For example, 193
    // and 1 both decode to 65, 224-255 decode to 96-127, and values from 256 upward are returned
    // as they are.
    v=v&0xffff;
    int result=v;
    if(between(v,  0, 31)) result=(v%32)+64;
    if(between(v, 32, 63)) result=(v%32)+32;
    if(between(v, 64, 95)) result=(v%32)+64;
    if(between(v, 96,127)) result=(v%32)+32;
    if(between(v,128,159)) result=(v%32)+64;
    if(between(v,160,191)) result=(v%32)+32;
    if(between(v,192,223)) result=(v%32)+64;
    if(between(v,224,255)) result=(v%32)+96;
    if(between(v,256,287)) result=v;
    return result;
}
public VideoAttribute pokeToAttribute(int v)
{
    // Bit 7 or bit 8 means normal, otherwise bit 6 means blink, otherwise the cell is inverse. So
    // 1 is inverse, 65 is blink and 193 is normal, matching asciiToPoke.
    VideoAttribute va=VideoAttribute.vaINVERSE;
    if((v&64)>0)  va=VideoAttribute.vaBLINK; // if bit 6
    if((v&128)>0) va=VideoAttribute.vaNORMAL; // if bit 7
    if((v&256)>0) va=VideoAttribute.vaNORMAL; // if bit 8
    return va;
}
@Override 
public void clear()
{
    for(int r=Window.Top;r<=Window.Bottom;r++){
	for(int c=Window.Left;c<=Window.Right;c++){
            int to=XYToOffset(c,r);
            // 0xA0 is asciiToPoke's encoding of a normal space (32+128), tagged with the current
            // colour.
            TextMemory[to]=0xA0|(FGColour<<16);
	}
    }
}
@Override
public void scrollGFX()
{
    int r,c;
    for(r=1;r<VideoMode.Rows;r++){
	for(c=0;c<VideoMode.Columns;c++){
            int to=XYToOffset(c,r-1);
	    int from=XYToOffset(c,r);
            TextMemory[to]=TextMemory[from];
	}
    }
    int fillChar=0xA0;
    // Low-resolution modes fill the new row with 0 so that both colour nibbles read as colour 0,
    // which the cube pass skips.
    if(VideoMode.Width<50) fillChar=0;
    r=VideoMode.Rows-1;
    for(c=0;c<VideoMode.Columns;c++){
        int to=XYToOffset(c,r);
        if(to>=0) TextMemory[to]=(fillChar|(FGColour<<16));
    }
    CursorX=0;
    CursorY=VideoMode.Rows-1;
}
@Override
public void scroll()
{
    int r,c;
    for(r=Window.Top+1;r<=Window.Bottom;r++){
	for(c=Window.Left;c<=Window.Right;c++){
            int to=XYToOffset(c,r-1);
	    int from=XYToOffset(c,r);
	    TextMemory[to]=TextMemory[from];
	}
    }
    int fillChar=0xA0;
    r=Window.Bottom;
    for(c=Window.Left;c<=Window.Right;c++){
        int to=XYToOffset(c,r);
        if(to>=0) TextMemory[to]=(fillChar|(FGColour<<16));
    }
}
@Override 
public void clearToEOL()
{
    int r=CursorY;
    for(int c=CursorX;c<=Window.Right;c++){
            // Both the mirror arrays and TextMemory are blanked so that both render paths agree.
            int i=c+(VideoMode.Columns*r);
            CharMem[i]=(char)32;
            ColourMem[i]=FGColour+(BGColour*16);
            AttrMem[i]=Attribute;
            int to=XYToOffset(c,r);
            TextMemory[to]=0xA0|(FGColour<<16);
    }
}
@Override
public void clearLine()
{
    int r=CursorY;
    for(int c=Window.Left;c<=Window.Right;c++){
            int i=c+(VideoMode.Columns*r);
            CharMem[i]=(char)32;
            ColourMem[i]=FGColour+(BGColour*16);
            AttrMem[i]=Attribute;
            int to=XYToOffset(c,r);
            // Unlike the other clears, this encodes the space with the current attribute, so in
            // inverse mode it stores 32 rather than 0xA0.
            TextMemory[to]=asciiToPoke(32)|(FGColour<<16);
    }
}

@Override
public void clearToBottom()
{
    int r=CursorY;
    int c=CursorX;
    
    // Clears from the cursor onward, wrapping to Window.Left of the next row after Window.Right,
    // until the row passes Window.Bottom.
    while(r<=Window.Bottom){
            int i=c+(VideoMode.Columns*r);
            CharMem[i]=(char)32;
            ColourMem[i]=FGColour+(BGColour*16);
            AttrMem[i]=Attribute;
            int to=XYToOffset(c,r);
            TextMemory[to]=0xA0|(FGColour<<16);
            if(++c>Window.Right) { c=Window.Left; r++; }
    }
}
@Override 
public void gfxClear(int idx){
    if(Cubes!=null) Cubes.clear();
    // Acts only in 40-column low-resolution modes and zeroes the first Height/2 text rows: 20 rows
    // for height 40, 24 for height 48.
    if(VideoMode.Width==40){
	    for(int r=0;r<VideoMode.Height/2;r++){
		for(int c=0;c<VideoMode.Width;c++){
		    int addr=XYToOffset(c,r);
		    TextMemory[addr]=0|(FGColour<<16);
		}
	    }
    }
}
public void gfxClearSplit(int idx){
    if(Cubes!=null) Cubes.clear();
    if(VideoMode.Width==40){
	    // Starts at row 20, so with height 40 the loop never runs, and with height 48 it clears
	    // rows 20-23.
	    for(int r=20;r<VideoMode.Height/2;r++){
		for(int c=0;c<VideoMode.Width;c++){
		    int addr=XYToOffset(c,r);
		    TextMemory[addr]=0|(FGColour<<16);
		}
	    }
    }
}
public void grplot(int x,int y,int c)
{
    {
	// Each text cell holds two vertical pixels, the even y in the low nibble and the odd y in the
	// high nibble. For example, grplot(3,7,12) sets the high nibble of cell (3,3) to 12. Cubes
	// gets the same point with y flipped.
	c=c&0xf;
	Cubes.plot(x,VideoMode.Height-y-1,0,c);
	int cy=y/2;
	int cx=x;
	int addr=this.XYToOffset(cx,cy);
	// Addresses outside TextMemory are redirected to cell 0.
	if(addr<0 || addr>=TextMemory.length) addr=0;
	int v=TextMemory[addr];
	int hi=((v/16)&0xf);
	int lo=(v&0xf);
	if((y%2)==0){
		lo=c;
	} else {
		hi=c;
	}
	TextMemory[addr]=(hi*16)+lo|(FGColour<<16);
    }
}

public int colorAt(int x,int y)
{
    {
	// Reads back the nibble that grplot wrote: the low nibble for an even y and the high nibble
	// for an odd y.
	int cy=y/2;
	int cx=x;
	int addr=this.XYToOffset(cx,cy);
	if(addr<0 || addr>=TextMemory.length) addr=0;
	int v=TextMemory[addr];
	if((y%2)==0){
		return (v&0xf);
	} else {
		return (v&0xf0)/16;
	}
    }
}
public void regenerateWindow(int[] memory)
{
    // Cells 32-35 hold left, width, top, and a bottom that is one past the last row. For example,
    // 0, 40, 20, 24 gives Right 39 and Bottom 23.
    int left=memory[32];
    int width=memory[33];
    int top=memory[34];
    int bottom=memory[35];
    
    Window.Left=left;
    Window.Right=left+width-1;
    Window.Top=top;
    Window.Bottom=bottom-1;
    // The cursor moves to Window.Left only if it was in column 0 left of the window, or if it lies
    // past Window.Right.
    if((CursorX<Window.Left) && (CursorX==0)) CursorX=Window.Left;
    if(CursorX>Window.Right)   CursorX=Window.Left;
}
@Override
public void setVideoMode(VideoMode vm){
    super.setVideoMode(vm);
    if(Memory!=null){
	// Writes the mode's default window back into cells 32-35 in the same form that
	// regenerateWindow reads.
	Memory[32]=vm.DefaultWindow.Left;
	Memory[33]=vm.DefaultWindow.Right-vm.DefaultWindow.Left+1;
	Memory[34]=vm.DefaultWindow.Top;
	Memory[35]=vm.DefaultWindow.Bottom+1;
    }
    // The old glyph grid is disposed under its lock and replaced with one sized to the new mode's
    // columns and rows, and the displayed page is repainted.
    synchronized (screen){
         if(screen!=null) screen.dispose();
         screen=new DecalDuckScreen(280,192,vm.Columns,vm.Rows);
    }
    BitmapMemory[DisplayPage%2].repaint();
}

/**
 * Each cell holds a 16-bit encoded character in its low bits and a colour index in bits 16-23.
 * volatile covers only the array reference, which restoreVDUState replaces.
 */
public volatile int[] TextMemory=new int[2048];
/**
 * Two pages: drawing uses CurrentPage%2, and display uses DisplayPage.
 */
public volatile IndexedVideoBuffer[] BitmapMemory={new IndexedVideoBuffer(280,192),new IndexedVideoBuffer(280,192)};
public volatile IndexedVideoBuffer TextBuffer=new IndexedVideoBuffer(280,192);
public volatile VideoMode saveVideoMode;
public volatile int[]     saveMemory;
public volatile int       saveCursorX;
public volatile int       saveCursorY;
public volatile VideoAttribute saveAttribute;
@Override
public void saveVDUState(){
   // A single slot that copies TextMemory with clone. BitmapMemory is not saved.
   saveVideoMode=VideoMode;
   saveMemory=TextMemory.clone();
   saveCursorX=CursorX;
   saveCursorY=CursorY;
   saveAttribute=Attribute;
}
@Override
public void restoreVDUState(){
   // The saved copy is cloned again on restore, and clearing saveVideoMode makes a second restore
   // do nothing.
   if(saveVideoMode==null) return;
   setVideoMode(saveVideoMode);
   TextMemory=saveMemory.clone();
   CursorX=saveCursorX;
   CursorY=saveCursorY;
   Attribute=saveAttribute;
   saveVideoMode=null;
}

/**
 * A field initialiser, so the CPU exists before the constructor body calls setListener. It has
 * 65536 memory cells.
 */
public Core6502 CPU=new Core6502(new int[65536],0,0,0,65532,2,445,this);
private long lastSoundTick;
private Instrument inst;

/**
 * Ring of the last ten frequencies logged by logClickFrequency.
 */
private int lastFrequencies[]=new int[10];
private int lastFreqPointer=0;
private HashMap<Integer,Integer> freqCounts=new HashMap<Integer,Integer>();
private int rememberVal;
private long lastKeyBufferRead=System.currentTimeMillis();
/**
 * A negative value turns purging off.
 */
private long keyBufferPurgeMS=3000;
/**
 * Drops Buffer, but not FeedBuffer, when no read or insert has happened for longer than
 * keyBufferPurgeMS.
 */
public void purgeKeyBuffer(){
    if(keyBufferPurgeMS<0) return;
    long diff=System.currentTimeMillis()-lastKeyBufferRead;
    if(diff>keyBufferPurgeMS){
	Buffer="";
	lastKeyBufferRead=System.currentTimeMillis();
    }
}
public void monitorSound(){
    long now=System.nanoTime();
    long duration=Math.abs(now-lastSoundTick);
    // A gap of more than 100 ms since the last speaker access gives under 5 Hz and silences voice
    // 0. Exactly 100 ms gives 5 and leaves the voice on.
    long freq=1000000000L/(duration*2);
    if(freq<5  && audio.VOICE[0].getVolume()>0){
        audio.VOICE[0].setVolume(0);
    }
}
/**
 * Stores freq in the ring, then buckets all ten entries by round(...,10). It returns the raw value
 * that first reached the largest bucket if that bucket has more than one entry, and otherwise
 * returns freq. While slots are still 0 they count too, so the first call returns 0.
 */
public int logClickFrequency(int freq){
	lastFrequencies[lastFreqPointer++]=freq;
	if(lastFreqPointer>=lastFrequencies.length) lastFreqPointer=0;
	
	freqCounts.clear();
	int highCount=0;
	int highVal=0;
	for(int i=0;i<lastFrequencies.length;i++){
	    int n=round(lastFrequencies[i],10);
	    Integer v=freqCounts.get(n);
	    if(v==null) v=0;
	    v++;
	    freqCounts.put(n,v);
	    if(v>highCount) { 
		    highCount=v;
	            highVal=lastFrequencies[i];
	    }
	}
	if(highCount>1) return highVal;
	return freq;
}

/**
 * State carried between realPut calls: text of the command being collected, whether a command is
 * being collected, and whether the next byte is a colour.
 */
public String dosbuffer="";
public boolean doscommand=false;
public boolean nextbytecolor=false;

@Override 
public void processCPUEvent(int[] mem,int opc,int oper){
    // Only operand 49200 is handled. The time between two accesses is taken as half a period, so
    // accesses 1,136,000 ns apart give 1e9/2,272,000 = 440.
    if(oper==49200){
        long now=System.nanoTime();
        long duration=Math.abs(now-lastSoundTick);
        // A second access within the same clock tick has no measurable period.
        if(duration==0) return;
        long freq=1000000000L/(duration*2);

        // The pulse instrument is created on the first access, and only if none is set yet.
        if(inst==null) {
            inst=new Instrument("WAVE=PULSE:VOLUME=1.0:ADSR=0,0,100,0");
            inst.apply(audio.VOICE[0]);
            audio.VOICE[0].play();
        }
        // Frequencies of 10 or below, or equal to the current one, leave the oscillator alone.
        // Volume is restored if monitorSound silenced it.
        if((freq>10) && (freq!=audio.VOICE[0].OSC[0].getFrequency())) {
                audio.VOICE[0].OSC[0].setFrequency(freq);
                if(audio.VOICE[0].getVolume()==0){
                    audio.VOICE[0].setVolume(1);
                    audio.VOICE[0].play();
                }
        }
        lastSoundTick=now;
    }

}
private void startAudioThread(){
        // Voice 1 gets the custom waveform. inst is then reset to null so that the first speaker
        // access builds the pulse instrument for voice 0.
        inst=new Instrument("WAVE=CUSTOM:VOLUME=1.0:ADSR=0,0,100,0");
        inst.apply(audio.VOICE[1]);
        audio.VOICE[1].play(1.0f);
        inst=null;
        audThread=new Thread(){
            public void run(){
                while(true){
                    audio.process();
                    // This loops for the life of the program, or until the thread is interrupted,
                    // sleeping 1 ms whenever the output is full.
                    if(audio.audio.isFull()) {
                        try{ Thread.sleep(1);
                        } catch (InterruptedException ie){ 
                            ie.printStackTrace(); 
                            return;
                        }
                    }
                }
            }
        };
        // As a daemon thread, the pump does not keep the program running on exit.
        audThread.setDaemon(true);
        audThread.start();
}
private float camXY;
private float camYZ;
private float camZX;
public void passWaveBuffer(float[] buff){
        // Feeds the samples into voice 1's custom waveform and plays it again.
        audio.VOICE[1].OSC[0].getWfCUSTOM().stimulate(buff);
        audio.VOICE[1].play(1);
}
/**
 * Pending backdrop requests. checkBackdrop turns them into the background texture, with an image
 * taking priority; a colour request waits for a later call if both are set.
 */
public Color newColor;
public FileHandle newBackdrop;
public Texture background;
public void checkBackdrop(){
	if(newBackdrop!=null){
		System.err.println("Backdrop image");
		if(background!=null){
			Texture o=background;
			background=null;
			o.dispose();
		}
		background=new Texture(newBackdrop);
		newBackdrop=null;
		return;
	}
	if(newColor!=null){
		System.err.println("Backdrop color");
		// A 10 by 10 solid pixmap is enough, because render stretches the background over the
		// whole window. The pixmap is disposed once the texture is made.
		Pixmap pp=new Pixmap(10,10,Pixmap.Format.RGBA8888);
		pp.setColor(newColor);
		pp.fill();
		if(background!=null){
			Texture o=background;
			background=null;
			o.dispose();
		}
		Texture t=new Texture(pp);
		pp.dispose();
		background=t;
		newColor=null;
		return;
	}
}
/**
 * When set, realPut encodes characters as normal whatever the current attribute.
 */
public boolean SuppressFormat=false;
}
