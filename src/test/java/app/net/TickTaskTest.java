/*
 * Runs TickTask by hand with chosen tick counts and state to check the once-a-second jobs. These
 * are the keep-alive and idle packets, the progress bar, the notice lifetime and the scrolling
 * status line.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import stubs.Servers;

// Each test runs a tick of its own just after one of the program's timer, so the two do not meet
public class TickTaskTest {
    private Servers servers;

    @Before
    public void startAfterATick() throws Exception {
        servers = Program.start();
        State.setScreen(5);
        int ticks = TickTask.ticks;
        Program.waitFor(() -> TickTask.ticks != ticks);
    }

    @Test
    public void keepAliveEvery60TicksOnlyWithOption6() throws Exception {
        // The same tick runs twice, first with option 6 off, so exactly one packet 102 may arrive.
        TickTask.ticks = 59;
        new TickTask().run();
        State.options[6] = 1;
        TickTask.ticks = 59;
        new TickTask().run();
        // Option 6 is reset before the asserts so that later ticks of the program's own timer send
        // no keep-alive.
        State.options[6] = 0;
        assertEquals(102, servers.next().code);
        assertNull(servers.packets.poll());
    }

    @Test
    public void idlePing120TicksAfterTheLastPacketSentBeyondTheLoginScreens() throws Exception {
        State.setScreen(2);
        // 119 ticks after the last packet sent: on screen 2 no ping is expected, on screen 5 a
        // packet 35.
        TickTask.ticks = SocketClient.lastTick + 119;
        new TickTask().run();
        State.setScreen(5);
        TickTask.ticks = SocketClient.lastTick + 119;
        new TickTask().run();
        assertEquals(35, servers.next().code);
        assertNull(servers.packets.poll());
    }

    @Test
    public void progressBarMovesOnAndStartsOverAtTheCanvasEdge() {
        Core.showDialog("Login", "Logging in...", "", "Back", 1);
        new TickTask().run();
        assertEquals(11, State.progress);
        // From 1 one tick makes 11, and at canvasWidth - 30 a tick wraps it back to 1.
        State.progress = State.canvasWidth - 30;
        new TickTask().run();
        assertEquals(1, State.progress);
        Core.closeDialog();
    }

    @Test
    public void noticeGoesAfter4Seconds() {
        State.notice = "new";
        // A notice 3 seconds old stays; at 4.001 seconds it is removed.
        Core.noticeTime = System.currentTimeMillis() - 3000;
        new TickTask().run();
        assertEquals("new", State.notice);
        Core.noticeTime -= 1001;
        new TickTask().run();
        assertEquals("", State.notice);
    }

    @Test
    public void statusLineScrollsWhenWiderThanTheCanvasThenStartsOver() {
        State.marqueeFullText = "a status line much wider than the canvas of the phone";
        State.marqueeText = State.marqueeFullText;
        State.marqueeWidth = State.font.stringWidth(State.marqueeText);
        // With 3 steps done, one tick leaves the text from its seventh character on. Once the
        // shown text is "short", the next tick restores the full text and zeroes the steps.
        State.marqueeSteps = 3;
        new TickTask().run();
        assertEquals(State.marqueeFullText.substring(6), State.marqueeText);
        State.marqueeText = "short";
        new TickTask().run();
        assertEquals(State.marqueeFullText, State.marqueeText);
        assertEquals(0, State.marqueeSteps);
    }
}
