/*
 * Accessors over simavr's elf_firmware_t, avr_t and avr_irq_t for the Java side
 * (com.elbetec.javr.simavr.SimAVRLibrary), which cannot reach struct fields itself.
 * Linked to libsimavr, so libsimavr's own functions resolve through this library too.
 */
#include <stdlib.h>
#include <string.h>

#include <simavr/sim_avr.h>
#include <simavr/sim_elf.h>
#include <simavr/sim_irq.h>

elf_firmware_t *elf_alloc_elf_firmware(void)
{
    return calloc(1, sizeof(elf_firmware_t));
}

void elf_dealloc_elf_firmware(elf_firmware_t *elf)
{
    free(elf);
}

const char *elf_get_mmcu(elf_firmware_t *elf)
{
    return elf->mmcu;
}

void elf_set_mmcu(elf_firmware_t *elf, const char *name)
{
    strncpy(elf->mmcu, name, sizeof(elf->mmcu) - 1);
}

int elf_get_frequency(elf_firmware_t *elf)
{
    return elf->frequency;
}

void elf_set_frequency(elf_firmware_t *elf, int frequency)
{
    elf->frequency = frequency;
}

int elf_get_flashbase(elf_firmware_t *elf)
{
    return elf->flashbase;
}

void avr_set_pc(avr_t *avr, int addr)
{
    avr->pc = addr;
}

void avr_set_log(avr_t *avr, int level)
{
    avr->log = level;
}

void avr_set_trace(avr_t *avr, int enabled)
{
    avr->trace = enabled;
}

void avr_set_gdb_port(avr_t *avr, short port)
{
    avr->gdb_port = port;
}

void avr_set_state(avr_t *avr, int state)
{
    avr->state = state;
}

int irq_get_irq(avr_irq_t *irq)
{
    return irq->irq;
}
