/*
 * Emulates the CPU by table lookup. A static block fills three tables indexed by opcode: the
 * operation, the addressing mode and the base cycle count. execute() decodes the operand address,
 * adds cycles, paces the clock and then applies the operation to the registers and the shared
 * Memory array. runSubroutine() feeds it one instruction at a time from a JSR-like entry and
 * judges from the stack when the call has returned. Cycles, baseCycles and baseNanos are shared by
 * runSubroutine() and pace(), which rebases the last two whenever emulation lags far behind.
 */
package co.ellazo.mos6502;

import java.util.concurrent.locks.LockSupport;

/**
 * An NMOS 6502 with the documented instruction set (decimal mode included) running on an int[65536]
 * memory of byte values. It runs subroutines in step with real time at about 1.023 MHz, so code
 * that times itself by counting cycles (such as speaker toggling) keeps its rhythm. The listener is
 * told the effective address of every data access an instruction makes.
 */
public class Core6502 {

  public static final double CLOCK_HZ = 1023000.0;
  /**
   * About 977.5 ns; pace() multiplies the cycles run since the base by this to get the target
   * wall-clock time.
   */
  private static final double NANOS_PER_CYCLE = 1e9 / CLOCK_HZ;

  /**
   * Addresses are masked to 16 bits and values to 8 bits on every access, so the array needs at
   * least 65536 entries.
   */
  public int[] Memory;
  /**
   * Registers stay within 8 bits and PC within 16; the constructor, nz() and the masks in
   * execute() keep it so.
   */
  public int A, X, Y, PC, P, SP;
  /**
   * Keeps counting across calls; each instruction adds its table count plus any page-cross or
   * branch extra.
   */
  public long Cycles;

  private Event6502 listener;
  /**
   * baseNanos and baseCycles mark a wall-clock moment and the cycle count that matched it;
   * runSubroutine() sets them at entry and pace() resets them when emulation lags.
   */
  private long baseNanos;
  private long baseCycles;

  /**
   * Bit masks for P; the constructor, PLP and RTI all keep U set, and flag() never clears it.
   */
  private static final int C = 1, Z = 2, I = 4, D = 8, B = 16, U = 32, V = 64, N = 128;

  private enum Op {
    ADC, AND, ASL, BCC, BCS, BEQ, BIT, BMI, BNE, BPL, BRK, BVC, BVS, CLC, CLD, CLI, CLV, CMP, CPX,
    CPY, DEC, DEX, DEY, EOR, INC, INX, INY, JMP, JSR, LDA, LDX, LDY, LSR, NOP, ORA, PHA, PHP, PLA,
    PLP, ROL, ROR, RTI, RTS, SBC, SEC, SED, SEI, STA, STX, STY, TAX, TAY, TSX, TXA, TXS, TYA
  }

  private enum Mode { IMP, ACC, IMM, ZP, ZPX, ZPY, ABS, ABX, ABY, IND, IZX, IZY, REL }

  /**
   * A null OPS entry marks an opcode the core does not run, and runSubroutine() stops when it
   * reaches one.
   */
  private static final Op[] OPS = new Op[256];
  private static final Mode[] MODES = new Mode[256];
  private static final int[] CYCLES = new int[256];

  private static void def(int opc, Op op, Mode mode, int cycles) {
    OPS[opc] = op;
    MODES[opc] = mode;
    CYCLES[opc] = cycles;
  }

  static {
    // These eight share one pattern: the opcode is i<<5 plus a per-mode offset, so LDA (i=5) gets
    // its immediate form at 0xA0+0x09 = 0xA9.
    Op[] g1 = { Op.ORA, Op.AND, Op.EOR, Op.ADC, Op.STA, Op.LDA, Op.CMP, Op.SBC };
    for (int i = 0; i < 8; i++) {
      int b = i << 5;
      boolean st = g1[i] == Op.STA;
      // There is no immediate store, so STA skips that slot.
      if (!st) def(b + 0x09, g1[i], Mode.IMM, 2);
      def(b + 0x05, g1[i], Mode.ZP, 3);
      def(b + 0x15, g1[i], Mode.ZPX, 4);
      def(b + 0x0D, g1[i], Mode.ABS, 4);
      // Stores take the extra cycle in their table count, while reads add it only on a page cross
      // in execute().
      def(b + 0x1D, g1[i], Mode.ABX, st ? 5 : 4);
      def(b + 0x19, g1[i], Mode.ABY, st ? 5 : 4);
      def(b + 0x01, g1[i], Mode.IZX, 6);
      def(b + 0x11, g1[i], Mode.IZY, st ? 6 : 5);
    }
    // The read-modify-write group; slots 4 and 5 of this pattern are defined by the table below
    // instead.
    Op[] g2 = { Op.ASL, Op.ROL, Op.LSR, Op.ROR, null, null, Op.DEC, Op.INC };
    for (int i = 0; i < 8; i++) {
      if (g2[i] == null) continue;
      int b = i << 5;
      // Only the four shifts and rotates have an accumulator form.
      if (i < 4) def(b + 0x0A, g2[i], Mode.ACC, 2);
      def(b + 0x06, g2[i], Mode.ZP, 5);
      def(b + 0x16, g2[i], Mode.ZPX, 6);
      def(b + 0x0E, g2[i], Mode.ABS, 6);
      def(b + 0x1E, g2[i], Mode.ABX, 7);
    }
    // Each entry is two hex opcode digits and a three-letter operation. A bare name means 2 cycles
    // in relative mode for a branch, else implied mode. '_' adds a mode name and one cycle digit,
    // and a digit alone gives implied mode with that count. For example, 24BIT_ZP3 gives opcode
    // 0x24, BIT, ZP and 3 cycles.
    String rest = "10BPL 30BMI 50BVC 70BVS 90BCC B0BCS D0BNE F0BEQ "
        + "00BRK_IMP7 18CLC D8CLD 58CLI B8CLV 38SEC F8SED 78SEI CADEX 88DEY E8INX C8INY EANOP "
        + "AATAX A8TAY BATSX 8ATXA 9ATXS 98TYA 48PHA3 08PHP3 68PLA4 28PLP4 40RTI6 60RTS6 "
        + "24BIT_ZP3 2CBIT_ABS4 4CJMP_ABS3 6CJMP_IND5 20JSR_ABS6 "
        + "E0CPX_IMM2 E4CPX_ZP3 ECCPX_ABS4 C0CPY_IMM2 C4CPY_ZP3 CCCPY_ABS4 "
        + "A2LDX_IMM2 A6LDX_ZP3 B6LDX_ZPY4 AELDX_ABS4 BELDX_ABY4 "
        + "A0LDY_IMM2 A4LDY_ZP3 B4LDY_ZPX4 ACLDY_ABS4 BCLDY_ABX4 "
        + "86STX_ZP3 96STX_ZPY4 8ESTX_ABS4 84STY_ZP3 94STY_ZPX4 8CSTY_ABS4";
    for (String e : rest.split(" ")) {
      int opc = Integer.parseInt(e.substring(0, 2), 16);
      Op op = Op.valueOf(e.substring(2, 5));
      if (e.length() == 5) {
        // Only the eight branches are bare five-character names starting with B; BIT and BRK carry
        // a suffix and so are not taken for branches.
        boolean branch = op.name().charAt(0) == 'B';
        def(opc, op, branch ? Mode.REL : Mode.IMP, 2);
      } else if (e.charAt(5) == '_') {
        def(opc, op, Mode.valueOf(e.substring(6, e.length() - 1)), e.charAt(e.length() - 1) - '0');
      } else {
        def(opc, op, Mode.IMP, e.charAt(5) - '0');
      }
    }
  }

  /**
   * Masks each register to its width and sets U in P, so any int values can be passed in.
   */
  public Core6502(int[] memory, int a, int x, int y, int pc, int p, int sp, Event6502 listener) {
    Memory = memory;
    A = a & 0xFF;
    X = x & 0xFF;
    Y = y & 0xFF;
    PC = pc & 0xFFFF;
    P = (p & 0xFF) | U;
    SP = sp & 0xFF;
    this.listener = listener;
  }

  public void setListener(Event6502 listener) {
    this.listener = listener;
  }

  public void setMemory(int[] memory) {
    Memory = memory;
  }

  /**
   * Runs the subroutine at addr as JSR would, until its final RTS returns (true), or until a BRK,
   * an undocumented opcode or the instruction budget ends it (false).
   */
  public boolean runSubroutine(int addr, long maxInstructions) {
    // Pushing 0xFF then 0xFE makes the final RTS pull 0xFFFE and land on 0xFFFF; the return is
    // recognised by the stack level, not by that address.
    int spStart = SP;
    push(0xFF);
    push(0xFE);
    PC = addr & 0xFFFF;
    // The pacing clock restarts here, so time spent between calls is never caught up.
    baseNanos = System.nanoTime();
    baseCycles = Cycles;
    for (long n = 0; n < maxInstructions; n++) {
      int opc = read(PC);
      // Opcode 0x00 stops the run before it executes, so BRK never pushes or jumps; an undefined
      // opcode stops the same way.
      if (opc == 0x00 || OPS[opc] == null) break;
      execute(opc);
      // After an RTS, a signed-byte difference of zero or more means the entry frame itself was
      // pulled, while an RTS from a nested JSR leaves SP below spStart. For example, with spStart
      // 0xF0 the entry pushes take SP to 0xEE and the final RTS brings it back to 0xF0, a
      // difference of 0.
      if (opc == 0x60 && (byte) (SP - spStart) >= 0) return true;
    }
    // A stopped run drops the two entry bytes and anything the code left pushed.
    SP = spStart;
    return false;
  }

  private int read(int addr) {
    return Memory[addr & 0xFFFF] & 0xFF;
  }

  private void write(int addr, int v) {
    Memory[addr & 0xFFFF] = v & 0xFF;
  }

  private int word(int addr) {
    return read(addr) | (read(addr + 1) << 8);
  }

  private void push(int v) {
    // The stack lives in page 1 and SP wraps within it: push stores and then decrements, pull
    // increments and then reads.
    Memory[0x100 | SP] = v & 0xFF;
    SP = (SP - 1) & 0xFF;
  }

  private int pull() {
    SP = (SP + 1) & 0xFF;
    return Memory[0x100 | SP] & 0xFF;
  }

  private void flag(int f, boolean on) {
    P = on ? (P | f) : (P & ~f);
  }

  private int nz(int v) {
    // Masks before setting Z and N, so callers may pass sums, differences or negatives; for
    // example, -1 becomes 0xFF with N set.
    v &= 0xFF;
    flag(Z, v == 0);
    flag(N, (v & 0x80) != 0);
    return v;
  }

  /** Keeps the emulated clock near real time; precise waits until the exact moment. */
  private void pace(boolean precise) {
    // For example, 1023 cycles past baseCycles targets about 1 ms after baseNanos.
    long target = baseNanos + (long) ((Cycles - baseCycles) * NANOS_PER_CYCLE);
    long ahead = target - System.nanoTime();
    // More than 20 ms behind, for example after a host pause, rebases the clock instead of running
    // flat out to catch up.
    if (ahead < -20000000L) {
      baseNanos = System.nanoTime();
      baseCycles = Cycles;
      return;
    }
    // Parks only when more than 2 ms ahead, and only for the lead minus 1 ms; in precise mode the
    // spin below covers the rest.
    if (ahead > 2000000L) LockSupport.parkNanos(ahead - 1000000L);
    // Busy-waits to the exact moment only before a reported access, so the listener sees accesses
    // at their emulated time.
    if (precise) {
      while (System.nanoTime() < target) Thread.onSpinWait();
    }
  }

  /**
   * Stores and read-modify-write operations already count the extra cycle in their table entries,
   * so a page cross adds nothing for them.
   */
  private static boolean pageCrossPenalty(Op op) {
    return op != Op.STA && op != Op.ASL && op != Op.LSR && op != Op.ROL && op != Op.ROR
        && op != Op.INC && op != Op.DEC;
  }

  private void execute(int opc) {
    Op op = OPS[opc];
    Mode mode = MODES[opc];
    // Address of the first operand byte; each mode below moves PC past its operand bytes.
    int pc1 = (PC + 1) & 0xFFFF;
    int addr = 0;
    int base;
    // The base count is added first, and page-cross and branch extras add on top of it.
    Cycles += CYCLES[opc];
    switch (mode) {
      case IMP: case ACC: PC = pc1; break;
      case IMM: addr = pc1; PC = pc1 + 1; break;
      case ZP: addr = read(pc1); PC = pc1 + 1; break;
      // Zero-page indexing wraps within page 0, so 0xF0 with X=0x20 gives 0x10.
      case ZPX: addr = (read(pc1) + X) & 0xFF; PC = pc1 + 1; break;
      case ZPY: addr = (read(pc1) + Y) & 0xFF; PC = pc1 + 1; break;
      case ABS: addr = word(pc1); PC = pc1 + 2; break;
      case ABX: case ABY:
        base = word(pc1);
        addr = (base + (mode == Mode.ABX ? X : Y)) & 0xFFFF;
        if (((base ^ addr) & 0xFF00) != 0 && pageCrossPenalty(op)) Cycles++;
        PC = pc1 + 2;
        break;
      case IND:
        base = word(pc1);
        // The pointer's high byte comes from the same page, so base 0x10FF takes its low byte from
        // 0x10FF and its high byte from 0x1000.
        addr = read(base) | (read((base & 0xFF00) | ((base + 1) & 0xFF)) << 8);
        PC = pc1 + 2;
        break;
      case IZX:
        base = (read(pc1) + X) & 0xFF;
        // The pointer and its second byte wrap within page 0, so base 0xFF reads 0xFF and then
        // 0x00.
        addr = read(base) | (read((base + 1) & 0xFF) << 8);
        PC = pc1 + 1;
        break;
      case IZY:
        base = read(pc1);
        base = read(base) | (read((base + 1) & 0xFF) << 8);
        addr = (base + Y) & 0xFFFF;
        if (((base ^ addr) & 0xFF00) != 0 && op != Op.STA) Cycles++;
        PC = pc1 + 1;
        break;
      case REL:
        // The offset is relative to the next instruction; the signed byte 0xFE gives -2, a branch
        // to itself.
        PC = (pc1 + 1) & 0xFFFF;
        addr = (PC + (byte) read(pc1)) & 0xFFFF;
        break;
    }
    // pc1 + 1 or pc1 + 2 can pass 0xFFFF, so PC is wrapped once here for every mode.
    PC &= 0xFFFF;
    // Modes without a data operand make no access event and no precise pacing. So do JMP and JSR,
    // whose address is a destination; IND only feeds JMP.
    boolean access = mode != Mode.IMP && mode != Mode.ACC && mode != Mode.IMM && mode != Mode.REL
        && mode != Mode.IND && op != Op.JMP && op != Op.JSR;
    pace(access && listener != null);
    // Called before the operation runs, so a store's target still holds its old value, and any
    // change the listener makes to a read cell is what the load sees.
    if (access && listener != null) listener.processCPUEvent(Memory, opc, addr);

    int m, r;
    switch (op) {
      case LDA: A = nz(read(addr)); break;
      case LDX: X = nz(read(addr)); break;
      case LDY: Y = nz(read(addr)); break;
      case STA: write(addr, A); break;
      case STX: write(addr, X); break;
      case STY: write(addr, Y); break;
      case AND: A = nz(A & read(addr)); break;
      case ORA: A = nz(A | read(addr)); break;
      case EOR: A = nz(A ^ read(addr)); break;
      case ADC: adc(read(addr)); break;
      case SBC: sbc(read(addr)); break;
      case CMP: compare(A, read(addr)); break;
      case CPX: compare(X, read(addr)); break;
      case CPY: compare(Y, read(addr)); break;
      case BIT:
        m = read(addr);
        flag(Z, (A & m) == 0);
        flag(N, (m & 0x80) != 0);
        flag(V, (m & 0x40) != 0);
        break;
      case ASL: case LSR: case ROL: case ROR:
        m = mode == Mode.ACC ? A : read(addr);
        // The carry is taken before flag(C) replaces it, so ROL and ROR rotate the old carry in.
        int carryIn = P & C;
        if (op == Op.ASL || op == Op.ROL) {
          flag(C, (m & 0x80) != 0);
          r = (m << 1) | (op == Op.ROL ? carryIn : 0);
        } else {
          flag(C, (m & 1) != 0);
          r = (m >> 1) | (op == Op.ROR ? carryIn << 7 : 0);
        }
        // nz() drops the bit shifted past bit 7 and sets Z and N from the result.
        r = nz(r);
        if (mode == Mode.ACC) A = r; else write(addr, r);
        break;
      // nz() wraps the result: 0xFF+1 stores 0x00 with Z set, and 0x00-1 stores 0xFF with N set.
      case INC: write(addr, nz(read(addr) + 1)); break;
      case DEC: write(addr, nz(read(addr) - 1)); break;
      case INX: X = nz(X + 1); break;
      case INY: Y = nz(Y + 1); break;
      case DEX: X = nz(X - 1); break;
      case DEY: Y = nz(Y - 1); break;
      case TAX: X = nz(A); break;
      case TAY: Y = nz(A); break;
      case TXA: A = nz(X); break;
      case TYA: A = nz(Y); break;
      case TSX: X = nz(SP); break;
      // Unlike the other transfers, TXS leaves the flags untouched.
      case TXS: SP = X; break;
      case PHA: push(A); break;
      // The pushed copy has B and U set; P itself is unchanged.
      case PHP: push(P | B | U); break;
      case PLA: A = nz(pull()); break;
      // B is never held in P, while U always is.
      case PLP: P = (pull() & ~B) | U; break;
      case CLC: flag(C, false); break;
      case SEC: flag(C, true); break;
      case CLD: flag(D, false); break;
      case SED: flag(D, true); break;
      case CLI: flag(I, false); break;
      case SEI: flag(I, true); break;
      case CLV: flag(V, false); break;
      case BCC: branch((P & C) == 0, addr); break;
      case BCS: branch((P & C) != 0, addr); break;
      case BNE: branch((P & Z) == 0, addr); break;
      case BEQ: branch((P & Z) != 0, addr); break;
      case BPL: branch((P & N) == 0, addr); break;
      case BMI: branch((P & N) != 0, addr); break;
      case BVC: branch((P & V) == 0, addr); break;
      case BVS: branch((P & V) != 0, addr); break;
      case JMP: PC = addr; break;
      case JSR:
        // PC is already past the three-byte JSR, so PC-1, its last byte, is pushed high byte
        // first, and RTS adds the 1 back.
        r = (PC - 1) & 0xFFFF;
        push(r >> 8);
        push(r);
        PC = addr;
        break;
      case RTS:
        r = pull();
        PC = ((r | (pull() << 8)) + 1) & 0xFFFF;
        break;
      case RTI:
        // P comes off first, then the exact return address, with no +1 as in RTS.
        P = (pull() & ~B) | U;
        r = pull();
        PC = r | (pull() << 8);
        break;
      // runSubroutine() stops before BRK ever reaches execute().
      case BRK: case NOP: break;
    }
  }

  private void branch(boolean taken, int target) {
    if (!taken) return;
    // PC already points past the branch, so a taken branch costs 1 more cycle, or 2 when the
    // target is on another page.
    Cycles += ((PC ^ target) & 0xFF00) != 0 ? 2 : 1;
    PC = target;
  }

  private void compare(int reg, int m) {
    // C means reg >= m unsigned; for example, reg 0x10 and m 0x20 give -16, so C is clear and N is
    // set from 0xF0.
    int r = reg - m;
    flag(C, r >= 0);
    nz(r);
  }

  private void adc(int m) {
    int c = P & C;
    int sum = A + m + c;
    // V is set when both operands share a sign and the sum's bit 7 differs, so 0x50+0x50 = 0xA0
    // sets V.
    flag(V, (~(A ^ m) & (A ^ sum) & 0x80) != 0);
    if ((P & D) == 0) {
      flag(C, sum > 0xFF);
      A = nz(sum);
      return;
    }
    // NMOS decimal mode: Z comes from the binary sum, N and V from the sum before the high digit
    // is adjusted.
    int al = (A & 0x0F) + (m & 0x0F) + c;
    // A low digit of 10 or more is corrected and its carry moved into the high half; A=0x19 with
    // m=0x01 gives al 0x0A, corrected to 0x10.
    if (al >= 0x0A) al = ((al + 0x06) & 0x0F) + 0x10;
    int s = (A & 0xF0) + (m & 0xF0) + al;
    int signed = (byte) (A & 0xF0) + (byte) (m & 0xF0) + al;
    flag(Z, (sum & 0xFF) == 0);
    flag(N, (s & 0x80) != 0);
    flag(V, signed < -128 || signed > 127);
    // Continuing, s = 0x20 and A becomes 0x20; for A=0x99 with m=0x01, s = 0xA0 becomes 0x100, so
    // C is set and A is 0x00.
    if (s >= 0xA0) s += 0x60;
    flag(C, s >= 0x100);
    A = s & 0xFF;
  }

  private void sbc(int m) {
    int c = P & C;
    int diff = A - m - (1 - c);
    // V is set when the operands differ in sign and the result's sign differs from A's.
    flag(V, ((A ^ m) & (A ^ diff) & 0x80) != 0);
    // C is the inverse of a borrow: it is set when none was needed.
    flag(C, diff >= 0);
    nz(diff);
    if ((P & D) == 0) {
      A = diff & 0xFF;
      return;
    }
    // NMOS decimal mode: the flags are those of the binary subtraction.
    int al = (A & 0x0F) - (m & 0x0F) + c - 1;
    // A borrow from the low digit is corrected; A=0x10, m=0x01 with carry set gives al -1, then
    // (-7 & 0x0F) - 0x10 = -7.
    if (al < 0) al = ((al - 0x06) & 0x0F) - 0x10;
    int s = (A & 0xF0) - (m & 0xF0) + al;
    if (s < 0) s -= 0x60;
    // Continuing, s = 0x10 - 0x00 - 7 = 0x09, so A is 0x09.
    A = s & 0xFF;
  }
}
