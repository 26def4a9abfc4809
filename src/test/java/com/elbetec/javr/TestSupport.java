/*
 * Gives the tests firmware paths, project Properties built from key=value strings, a JavaFX
 * platform that is started once, a way to run code on the FX thread and wait for its result, and a
 * polling wait with a 30-second limit. Sim wraps a Simulator and its executor, so each test can
 * start it the way the Run action does and tear it down in try-with-resources.
 */
package com.elbetec.javr;

import static org.junit.jupiter.api.Assertions.fail;

import com.elbetec.javr.simavr.SimAVR;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Test firmware (built from src/test/firmware), the JavaFX thread, and a simulator started the
 * way the program starts it.
 */
final class TestSupport {

    private static final long TIMEOUT_MS = 30000;
    private static boolean fxStarted;

    static Path firmware(String name) {
        // firmware.dir must be set as a system property, and the name gets .elf appended.
        return Paths.get(System.getProperty("firmware.dir"), name + ".elf");
    }

    static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (String keyValue : keyValues) {
            // Splits at the first '=' only, so a value may itself contain '='; an entry without
            // '=' throws ArrayIndexOutOfBoundsException.
            String[] split = keyValue.split("=", 2);
            props.setProperty(split[0], split[1]);
        }
        return props;
    }

    /**
     * Platform.startup may run only once per JVM, hence the flag; implicit exit is turned off so
     * the platform stays up when its last window closes.
     */
    static synchronized void startFx() throws InterruptedException {
        if (!fxStarted) {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    static <T> T onFx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // Queued behind earlier runLater tasks, so the result reflects every paint that was queued
        // before it.
        Platform.runLater(task);
        try {
            return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interruption and the callable's own exception all surface as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked first, so one that is already true returns at once; otherwise
        // it is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * A Simulator on a test firmware with its own simulation thread. Closing it ends its loop and
     * terminates the core, which frees the GDB port for the next one.
     */
    static final class Sim implements AutoCloseable {
        final ExecutorService thread = Executors.newSingleThreadExecutor();
        final MCUConfig config;
        final Simulator simulator;
        /**
         * Records whether the simulation loop has been started; close needs a running loop to
         * process Done.
         */
        private boolean started;

        Sim(String firmware, Properties project) throws IOException {
            config = MCUConfig.from(project);
            simulator = new Simulator(firmware(firmware), config, thread, c -> {});
        }

        SimAVR avr() {
            return simulator.getSimAVR();
        }

        void onSim(Consumer<SimAVR> task) {
            thread.execute(() -> task.accept(avr()));
        }

        /** Starts the simulation (the CPU waits stopped), then sets the CPU running, as Run does. */
        void run() {
            simulator.startSim();
            started = true;
            onSim(avr -> avr.setState(SimAVR.CPUState.Running));
        }

        @Override
        public void close() throws InterruptedException {
            // Queues the same Done, terminate and shutdown sequence as WorkbenchController.reload,
            // which relies on a started loop seeing Done.
            if (!started)
                simulator.startSim();
            onSim(avr -> {
                avr.setState(SimAVR.CPUState.Done);
                onSim(SimAVR::terminate);
                thread.shutdown();
            });
            // Waits up to ten seconds, as reload does, before the next test builds its own Sim.
            thread.awaitTermination(10, TimeUnit.SECONDS);
        }
    }
}
