package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class MainMenuTest {

	@Test
	public void newGameStartsOnTheTownMap() {
		Play play = new Play(false).newGame();
		assertEquals(30, play.phase());
		assertEquals(53, MapLoader.seed);
		assertEquals(play.player().getTotalA(), play.player().atlasX);
	}
}
