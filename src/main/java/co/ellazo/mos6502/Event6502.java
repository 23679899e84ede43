package co.ellazo.mos6502;

/** Told of each memory access a Core6502 instruction makes: the opcode and the operand address. */
public interface Event6502 {
  /**
   * Called before the instruction reads or writes its operand. mem is the whole memory array.
   */
  void processCPUEvent(int[] mem, int opcode, int operand);
}
