/*
 * Declares the JNA signatures for loading an ELF into simavr's firmware struct, creating and
 * running an AVR core, setting its options, hooking and raising IRQs, and reading or writing data
 * memory through the core watch functions. The three PointerType subclasses give each native
 * handle its own Java type, so an ELF handle cannot be passed where a core or IRQ is expected.
 */
package com.elbetec.javr.simavr;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * The libsimavr functions and the native accessors (src/main/c) that Elf and SimAVR call.
 */
public interface SimAVRLibrary
{
    class ElfPointer extends PointerType
    {
    }

    class AvrPointer extends PointerType
    {
    }

    class IrqPointer extends PointerType
    {
    }

    /**
     * simavr's avr_irq_notify_t.
     */
    interface IrqNotify extends Callback
    {
        /**
         * Called from native code with the IRQ, its new value and the param given when the
         * callback was registered.
         */
        void invoke(IrqPointer irq, int value, Pointer param);
    }

    ElfPointer elf_alloc_elf_firmware();
    void elf_dealloc_elf_firmware(ElfPointer elf);
    String elf_get_mmcu(ElfPointer elf);
    void elf_set_mmcu(ElfPointer elf, String name);
    int elf_get_frequency(ElfPointer elf);
    void elf_set_frequency(ElfPointer elf, int frequency);
    int elf_get_flashbase(ElfPointer elf);
    int elf_read_firmware(String file, ElfPointer elf);

    AvrPointer avr_make_mcu_by_name(String name);
    int avr_init(AvrPointer avr);
    void avr_load_firmware(AvrPointer avr, ElfPointer elf);
    int avr_gdb_init(AvrPointer avr);
    void avr_reset(AvrPointer avr);
    int avr_run(AvrPointer avr);
    void avr_terminate(AvrPointer avr);

    void avr_set_pc(AvrPointer avr, int addr);
    void avr_set_log(AvrPointer avr, int level);
    void avr_set_trace(AvrPointer avr, boolean enabled);
    void avr_set_gdb_port(AvrPointer avr, short port);
    void avr_set_state(AvrPointer avr, int state);

    IrqPointer avr_io_getirq(AvrPointer avr, int ctl, int index);
    void avr_irq_register_notify(IrqPointer irq, IrqNotify notify, Pointer param);
    void avr_raise_irq(IrqPointer irq, int value);
    int irq_get_irq(IrqPointer irq);

    byte avr_core_watch_read(AvrPointer avr, short addr);
    void avr_core_watch_write(AvrPointer avr, short addr, byte value);
}
