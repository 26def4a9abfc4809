package com.elbetec.javr;

import com.elbetec.javr.avr.ATMega328p;
import com.elbetec.javr.avr.AVR8;
import com.elbetec.javr.simavr.Elf;
import com.elbetec.javr.simavr.SimAVR;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public class Simulator {

    private final ATMega328p chip;
    private final SimAVR simAVR;
    private final ExecutorService executorService;
    private final Elf elf;
    private final Consumer<MCUConfig> resetCallback;
    private final MCUConfig mcuConfig;
    // Set on the executor when the loop has ended; a reset starts it again
    private boolean loopEnded;

    public Simulator(Path elfPath, MCUConfig config, ExecutorService executorService, Consumer<MCUConfig> resetCallback) {
        this.executorService = executorService;
        this.resetCallback = resetCallback;
        mcuConfig = config;

        String chipStr = config.getMcu();
        // Only atmega328p is supported; any other MCU name fails at construction.
        if (!chipStr.equals("atmega328p")) {
            throw new UnsupportedOperationException("Support for MCU " + chipStr + " is not yet implemented");
        }

        this.chip = new ATMega328p();

        boolean gdb = true;

        elf = new Elf();
        // A firmware file that cannot be read ends the process.
        if (elf.readFirmware(elfPath) == -1) {
            System.err.printf("Unable to load firmware from file %s\n", elfPath.toString());
            System.exit(1);
        }

        elf.setMMCU("atmega328p");
        elf.setFrequency(16000000);

        simAVR = SimAVR.makeMCUByName("atmega328p", getChip(), config);
        simAVR.init();
        simAVR.loadFirmware(elf);

        int flashBase = elf.getFlashBase();
        // A nonzero flash base means the code does not start at address 0, so the program counter
        // is moved there.
        if (flashBase != 0) {
            System.out.printf("Attempted to load a bootloader at %04x\n", flashBase);
            simAVR.setPC(flashBase);
        }

        simAVR.setLog(SimAVR.LogLevel.TRACE);
        simAVR.setTrace(false);

        simAVR.setGDBPort((short) 1234);

        if (gdb) {
            // The CPU is left stopped before GDB support starts on port 1234. A startup failure
            // ends the process.
            simAVR.setState(SimAVR.CPUState.Stopped);
            try {
                simAVR.gdbInit();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    public void startSim() {
        // The reset and callback are queued ahead of the first run step.
        executorService.execute(() -> {
            simAVR.reset(true);
            resetCallback.accept(mcuConfig);
        });
        simulationLoop();
    }

    // Runs one step on the executor and re-queues itself until the CPU is done or crashed
    private void simulationLoop() {
        executorService.execute(() -> {
            SimAVR.CPUState state;
            try {
                state = simAVR.run();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception in a step ends the loop for good by shutting the executor down.
                executorService.shutdown();
                return;
            }

            // Any other state queues the next step. Done or Crashed ends the loop but keeps the
            // simulator, so that a reset can start it again.
            if (state != SimAVR.CPUState.Done && state != SimAVR.CPUState.Crashed) {
                simulationLoop();
            } else {
                loopEnded = true;
            }

        });
    }

    public SimAVR getSimAVR() {
        return simAVR;
    }

    public AVR8 getChip() {
        return chip;
    }

    public Elf getElf() {
        return elf;
    }

    public void reset(boolean paused) {
        // The reset and callback run as a queued task, not on the caller's thread. A loop that
        // has ended is started again.
        executorService.execute(() -> {
            simAVR.reset(paused);
            resetCallback.accept(mcuConfig);
            if (loopEnded) {
                loopEnded = false;
                simulationLoop();
            }
        });
    }
}
