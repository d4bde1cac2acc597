/*
 * Timer callback that advances a shared tick counter and drives periodic work from it: keep-alive
 * and idle pings, a one-time delayed init at tick 2, the progress bar and marquee scrolling on
 * screen 5. The notice, short and long timers are measured on the millisecond clock, not in ticks.
 * One catch wraps the whole body, so an exception in any step skips the remaining steps for that
 * tick.
 */
package app.net;

import java.util.TimerTask;

public final class TickTask extends TimerTask {
    public static int ticks = 0;

    @Override
    public final void run() {
        try {
            ticks++;

            // With option 6 equal to 1, a keep-alive is sent every 60 ticks while a socket is
            // open.
            if (State.options[6] == 1 && Core.client.socket != null && ticks % 60 == 0) {
                Core.client.send(MsgBuilder.keepAlive());
            }

            if (ticks == 2) {
                State.delayedInit();
            }

            // The notice is cleared once 4000 ms have passed since noticeTime; -1 means no notice
            // is pending.
            if (Core.noticeTime != -1 && System.currentTimeMillis() > Core.noticeTime + 4000) {
                Core.noticeTime = -1;
                State.notice = "";
            }

            if (Core.shortTimerStart != -1 && System.currentTimeMillis() > Core.shortTimerStart + 2000) {
                Core.shortTimerStart = -1;
                State.shortTimerDone = true;
                max99.canv.repaint();
            }

            if (State.longTimerStart != -1 && System.currentTimeMillis() > State.longTimerStart + 3000) {
                State.longTimerStart = -1;
                State.longTimerDone = true;
                max99.canv.repaint();
            }

            // Scroll the marquee text on screen 5 when it is wider than the canvas
            if (State.getScreen() == 5 && State.marqueeWidth > State.canvasWidth - 20 && State.marqueeHold == 0) {
                State.marqueeSteps++;
                // Once more than three qualifying ticks have passed, each tick drops six chars
                // from the front of the marquee text.
                if (State.marqueeSteps > 3 && State.marqueeText.length() > 6) {
                    State.marqueeText = State.marqueeText.substring(6);
                    max99.canv.repaint();
                }
            }

            // When the shortened text plus 17 fits within half the canvas width plus 20, the full
            // text is restored and the step count starts again.
            if (State.getScreen() == 5 && State.font.stringWidth(State.marqueeText) + 17 < State.canvasWidth / 2 + 20 && State.marqueeHold == 0) {
                State.marqueeSteps = 0;
                State.marqueeText = State.marqueeFullText;
                max99.canv.repaint();
            }

            if (State.progress != 0) {
                // The bar moves 10 per tick and wraps to 1, not 0, because 0 stops it. With
                // canvasWidth 240 it wraps at 212.
                State.progress = State.progress + 10;

                if (State.progress >= State.canvasWidth - 28) {
                    State.progress = 1;
                }

                max99.canv.repaint(13, State.canvasHeight / 2 + 5, State.canvasWidth - 26, State.lineHeight);
            }
            // Ping the server when nothing was sent for 120 ticks
            if (Core.client.socket != null && ticks == SocketClient.lastTick + 120) {
                // The check uses equality, so it fires on the one tick that is 120 after the last
                // send. The ping's own send moves lastTick on, so the ping repeats every 120 idle
                // ticks, except on screens 0, 2, 3 and 4.
                if (State.getScreen() != 0 && State.getScreen() != 2 && State.getScreen() != 3
                    && State.getScreen() != 4) {
                    Core.client.send(MsgBuilder.idlePing());
                }
            }
        }
        catch (Exception e) {
        }
    }
}
