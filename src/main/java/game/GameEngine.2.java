/*
 * Gathers the live, on-screen objects from several object arrays into a table of typed rows with
 * positions, and loads one chunk of scripts from a resource file. buildHitTable makes two passes
 * over the arrays: the first counts the rows, the second fills an array of that exact size.
 * loadFrames picks a chunk by position, builds one ScriptReader per script in it, and uses
 * doneFlags at the current MapLoader.seed to decide which scripts start already at their end.
 */
package game;
import java.io.DataInputStream;
import java.io.InputStream;
import unnamed.EventHandler;

public final class GameEngine extends AnimationData implements EventHandler {

	private int currentIndex2 = -1;

	// bit flags per map, three ints each
	private int[] doneFlags = new int[MapLoader.moveCost.length * 3];

	// rows of {type, index, x, y}; type 0=player,1=pickup,2=effect,3=enemy,4=projectile,5=boss,6=bouncer,7=hazard
	private int[][] hitBoxes;

	/**
	 * Passed as the first argument to every inRegion check in buildHitTable.
	 */
	private short[][] attributeMap;

	/**
	 * Holds one reader per script of the chunk last loaded; stays null until loadFrames runs.
	 */
	private ScriptReader[] frames = null;

	private Monster[] enemies;
	private Monster[] hazards;

	private Turret[] players = null;

	private Counter[] bouncers;

	private Enemy[] effects;
	private GameBoard[] bosses;

	private Unit[] projectiles;

	/**
	 * The counting pass and the filling pass must test exactly the same conditions in the same
	 * order, or the fill overruns the array or leaves zeroed rows at the end. Rows come out as
	 * player, crawlers, bouncers, effects, enemies, projectiles, boss, hazards.
	 */
	private void buildHitTable() {
	      this.hitBoxes = null;
	      int tblLen = 0;
	      // Only the first player is considered, so players must hold at least one element.
	      if(this.players[0].mode != -1) {
	         ++tblLen;
	      }

	      int a;
	      for(a = 0; a < this.crawlers.length; ++a) {
	         if(this.crawlers[a].mode != -1 && this.crawlers[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.bouncers.length; ++a) {
	         if(this.bouncers[a].mode != -1 && this.bouncers[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.effects.length; ++a) {
	         if(this.effects[a].mode != -1 && this.effects[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemies.length; ++a) {
	         // Enemies with an ownerIndex other than -1 are left out, and visibility is tested
	         // over a 2 by 2 area instead of 1 by 1.
	         if(this.enemies[a].groupIndex != -1 && this.enemies[a].mode != -1 && this.enemies[a].pose == -1 && this.enemies[a].inRegion(this.attributeMap, 0, 2, 2)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.projectiles.length; ++a) {
	         // Projectiles of type 2 or 7 get a row even when inRegion fails.
	         if(this.projectiles[a].mode != -1 && (this.projectiles[a].inRegion(this.attributeMap, 0, 2, 2) || this.projectiles[a].type == 2 || this.projectiles[a].type == 7)) {
	            ++tblLen;
	         }
	      }

	      // The boss array may be null; when present only its first element counts.
	      if(this.bosses != null && this.bosses[0].mode != -1) {
	         ++tblLen;
	      }

	      for(a = 0; a < this.hazards.length; ++a) {
	         // The visibility width comes from the hazard's width in 24-unit tiles, so a width of
	         // 72 tests 3 tiles across.
	         if(this.hazards[a].groupIndex != -1 && this.hazards[a].mode != -1 && this.hazards[a].pose == -1 && this.hazards[a].inRegion(this.attributeMap, 0, this.hazards[a].width / 24, 2)) {
	            ++tblLen;
	         }
	      }

	      // tblLen is reset next and reused as the write cursor for the filling pass.
	      this.hitBoxes = new int[tblLen][4];
	      tblLen = 0;
	      if(this.players[0].mode != -1) {
	         this.hitBoxes[0][0] = 0;
	         this.hitBoxes[0][1] = 0;
	         this.hitBoxes[0][2] = this.players[0].pixelX();
	         // Every row adds 24 to the y coordinate, whichever type it holds.
	         this.hitBoxes[0][3] = this.players[0].pixelY() + 24;
	         ++tblLen;
	      }

	      for(a = 0; a < this.crawlers.length; ++a) {
	         if(this.crawlers[a].mode != -1 && this.crawlers[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            this.hitBoxes[tblLen][0] = 1;
	            this.hitBoxes[tblLen][1] = a;
	            this.hitBoxes[tblLen][2] = this.crawlers[a].pixelX();
	            this.hitBoxes[tblLen][3] = this.crawlers[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.bouncers.length; ++a) {
	         if(this.bouncers[a].mode != -1 && this.bouncers[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            this.hitBoxes[tblLen][0] = 6;
	            this.hitBoxes[tblLen][1] = a;
	            this.hitBoxes[tblLen][2] = this.bouncers[a].pixelX();
	            this.hitBoxes[tblLen][3] = this.bouncers[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.effects.length; ++a) {
	         if(this.effects[a].mode != -1 && this.effects[a].inRegion(this.attributeMap, 0, 1, 1)) {
	            this.hitBoxes[tblLen][0] = 2;
	            this.hitBoxes[tblLen][1] = a;
	            this.hitBoxes[tblLen][2] = this.effects[a].pixelX();
	            this.hitBoxes[tblLen][3] = this.effects[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemies.length; ++a) {
	         if(this.enemies[a].groupIndex != -1 && this.enemies[a].mode != -1 && this.enemies[a].pose == -1 && this.enemies[a].inRegion(this.attributeMap, 0, 2, 2)) {
	            this.hitBoxes[tblLen][0] = 3;
	            this.hitBoxes[tblLen][1] = a;
	            // Enemies store tile coordinates, converted here to units of 24: tileX 5 and tileY
	            // 3 give x 120 and y 96.
	            this.hitBoxes[tblLen][2] = this.enemies[a].tileX * 24;
	            this.hitBoxes[tblLen][3] = this.enemies[a].tileY * 24 + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.projectiles.length; ++a) {
	         if(this.projectiles[a].mode != -1 && (this.projectiles[a].inRegion(this.attributeMap, 0, 2, 2) || this.projectiles[a].type == 2 || this.projectiles[a].type == 7)) {
	            this.hitBoxes[tblLen][0] = 4;
	            this.hitBoxes[tblLen][1] = a;
	            this.hitBoxes[tblLen][2] = this.projectiles[a].pixelX();
	            this.hitBoxes[tblLen][3] = this.projectiles[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      if(this.bosses != null && this.bosses[0].mode != -1) {
	         this.hitBoxes[tblLen][0] = 5;
	         this.hitBoxes[tblLen][1] = 0;
	         this.hitBoxes[tblLen][2] = this.bosses[0].pixelX();
	         this.hitBoxes[tblLen][3] = this.bosses[0].pixelY() + 24;
	         ++tblLen;
	      }

	      for(a = 0; a < this.hazards.length; ++a) {
	         if(this.hazards[a].groupIndex != -1 && this.hazards[a].mode != -1 && this.hazards[a].pose == -1 && this.hazards[a].inRegion(this.attributeMap, 0, this.hazards[a].width / 24, 2)) {
	            this.hitBoxes[tblLen][0] = 7;
	            this.hitBoxes[tblLen][1] = a;
	            // Hazards use the same tile-to-unit conversion as enemies.
	            this.hitBoxes[tblLen][2] = this.hazards[a].tileX * 24;
	            this.hitBoxes[tblLen][3] = this.hazards[a].tileY * 24 + 24;
	            ++tblLen;
	         }
	      }

	   }

	/**
	 * Expected layout is a byte chunk count, then chunks each led by a short length; inside the
	 * chosen chunk come a byte script count and scripts each led by a short length. Any exception
	 * is printed and swallowed, which can leave frames only partly filled.
	 */
	private void loadFrames(String filename, int preSkip) {
		try {
            InputStream fileStream = (new Object()).getClass().getResourceAsStream("/" + filename);
         	DataInputStream mapStream = new DataInputStream(fileStream);

			mapStream.readByte();//chunkCount

			for(int a=0;a<preSkip;a++)
			{
				// Each of the first preSkip chunks is passed over using its own length prefix.
				mapStream.skip(mapStream.readShort());//dataLength
			}

			mapStream.readShort();//dataLength

			byte[][] buf=new byte[mapStream.readByte()][];
			frames=new ScriptReader[buf.length];
			for(int a=0;a<buf.length;++a)
			{
				buf[a]=new byte[mapStream.readShort()];
				mapStream.read(buf[a]);

				// The % is applied before the shift, so script 37 tests bit 1<<5 in word seed*3+1.
				int bit=1<<a%32;

				if((doneFlags[MapLoader.seed*3+a/32]&bit)!=0)//flag set for this script
				{
						frames[a]=new ScriptReader(buf[a]);
						// With pos at the script's length the reader begins with no bytes left to
						// read.
						frames[a].pos=(short)frames[a].script.length;//start at end of script
				}
				else
				{
					frames[a]=new ScriptReader(buf[a]);
				}
			}
			mapStream.close();
		}catch(Exception e)
		{e.printStackTrace();}
	}

}
