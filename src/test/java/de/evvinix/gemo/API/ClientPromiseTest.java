package de.evvinix.gemo.API;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/** A promise runs the callback of its outcome once, whoever comes first. */
public class ClientPromiseTest {

    /**
     * Each call builds a fresh promise with its own map, so the two cases share no state.
     */
    private static ClientPromise<Boolean> versprechen() {
        return new ClientPromise<Boolean>(1, buffer -> true, 10000, 5, new HashMap<Integer, ClientPromise<Object>>());
    }

    @Test
    public void jedesErgebnisRuftSeinenCallbackGenauEinmal() throws Exception {
        // the server refuses the request after the caller registered for the failure
        ClientPromise<Boolean> abgelehnt = versprechen();
        AtomicInteger fehler = new AtomicInteger();
        abgelehnt.setOnFailed(fehler::incrementAndGet);
        abgelehnt.fail();
        assertEquals(1, fehler.get());

        // the reply comes in on the reader thread while the caller registers for the success
        ClientPromise<Boolean> beantwortet = versprechen();
        AtomicInteger erfolge = new AtomicInteger();
        Thread leser = new Thread(() -> beantwortet.success(new byte[0]));
        // Holding the promise's monitor makes the reader block inside success, so the callback is
        // registered while the reply is arriving.
        synchronized (beantwortet) {
            leser.start();
            // isAlive stops the wait if success finishes without ever blocking on the monitor.
            while (leser.getState() != Thread.State.BLOCKED && leser.isAlive()) {
                Thread.sleep(1);
            }
            // Registered after the result arrived, yet the callback must still run once.
            beantwortet.setOnSucceded(erfolge::incrementAndGet);
        }
        leser.join();
        assertEquals(1, erfolge.get());
    }
}
