package game;
import org.junit.Test;
import org.junit.runner.RunWith;
@RunWith(Emulated.class)
public class ScratchTest {
	@Test
	public void run() throws Exception {
		Play p = new Play(false).newGame();
		int[] done = (int[]) p.get("doneFlags");
		done[159] |= 8;
		p.warp(52, 1);
		Turret t = p.player();
		System.out.println("STATS lv=" + t.kind + " hp=" + t.atlasX + "/" + t.getTotalA() + " en=" + t.atlasW + "/" + t.getTotalB() + " atk=" + t.getTotalC() + " def=" + t.getTotalD() + " parts=" + java.util.Arrays.toString((int[]) p.get("spawnPoint")) + " exp=" + java.util.Arrays.toString((int[]) p.get("goldCounts")));
	}
}
