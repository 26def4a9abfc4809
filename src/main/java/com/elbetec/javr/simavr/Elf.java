/*
 * Wraps a native firmware descriptor from libsimavr. The constructor allocates it, the accessors
 * read and write its MCU name and clock frequency, and readFirmware loads an ELF file into it.
 * SimAVR.loadFirmware then hands its pointer to the simulator, and the descriptor is released when
 * the object is finalized.
 */
package com.elbetec.javr.simavr;

import java.nio.file.Path;

public class Elf
{
    private final SimAVRLibrary.ElfPointer elf;
    private Path path;
    private static final SimAVRLibrary simavrlib = new SimAVRLibraryDirect();

    public Elf()
    {
        elf = simavrlib.elf_alloc_elf_firmware();
    }

    @Override
    protected void finalize() throws Throwable
    {
        simavrlib.elf_dealloc_elf_firmware(elf);
    }

    public String getMMCU()
    {
        return simavrlib.elf_get_mmcu(elf);
    }

    public void setMMCU(String name)
    {
        simavrlib.elf_set_mmcu(elf, name);
    }

    public int getFrequency()
    {
        return simavrlib.elf_get_frequency(elf);
    }

    public void setFrequency(int frequency)
    {
         simavrlib.elf_set_frequency(elf, frequency);
    }

    public int getFlashBase()
    {
        return simavrlib.elf_get_flashbase(elf);
    }

    public int readFirmware(Path file)
    {
        // The path is kept even if the read fails, and the native result code is returned
        // unchanged.
        path = file;
        return simavrlib.elf_read_firmware(file.toString(), elf);
    }

    /**
     * Package-private so that only the simavr classes reach the native pointer.
     */
    SimAVRLibrary.ElfPointer getPointer()
    {
        return elf;
    }

    public Path getPath()
    {
        return path;
    }
}
