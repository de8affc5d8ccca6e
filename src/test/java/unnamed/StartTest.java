package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsFromItsJad() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue(BaseMidlet.instance instanceof com.ixtatec.jenga.Jenga);
        assertTrue(screen.running);
    }
}
