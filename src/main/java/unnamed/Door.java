/*
 * Builds the map's doors from a flat table of short records, draws and ticks them each frame, and
 * moves the first hero to another map when an active door fires. initAll must run after
 * rawDoorData and recordSize are set. It fills the static doors array and loads the shared door
 * image and the part, offset and frame tables from resources once, then drops the raw table. Each
 * frame updateAll calls update on live doors, and release clears all shared state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Door extends GameObject {
   /**
    * Shared by all doors of the current map; null until initAll runs and again after release.
    */
   public static Door[] doors;
   /**
    * When set, the next update either hands the door to CartoonPlayer or opens it at once.
    */
   public boolean active;
   /**
    * Number of shorts per door record in rawDoorData; load reads indices 0 to 8, so records need
    * at least nine.
    */
   public static byte recordSize;
   /**
    * Flattened door records, recordSize shorts each; initAll nulls it once they are copied into
    * Door objects.
    */
   public static short[] rawDoorData;
   public byte destMapId;
   public int destX;
   public int destY;
   public static Image doorImage;
   /**
    * Four shorts per sprite part, read as consecutive groups by getPartBounds.
    */
   public static short[] partBounds;
   public static short[][] offsets;
   /**
    * Frame-to-part entries indexed by the current frame; its last index is the frame count.
    */
   public static byte[] sequence;

   /**
    * Fields in record order: destination map, position, size, destination point, facing, sprite.
    */
   public final void load(short[] data) {
      this.alive = true;
      this.destMapId = (byte)data[0];
      this.x = data[1];
      this.y = data[2];
      this.width = data[3];
      this.height = data[4];
      this.destX = data[5];
      this.destY = data[6];
      this.frameOffset = data[7];
      this.spriteId = data[8];
   }

   /**
    * Ticks first so animation advances even while the door is inactive.
    */
   public final void update() {
      this.tick();

      if (!this.active) {
         return;
      }
      // When CartoonPlayer does not take over for this door, the transition happens immediately.
      if (!CartoonPlayer.playForDoor(this)) {
         this.open();
      }

   }

   public static final void drawAll(Graphics g) {
      if (doors != null) {
         for(int i = 0; i < doors.length; ++i) {
            doors[i].paint(g);
         }
      }

   }

   public static final void updateAll() {
      if (doors != null) {
         for(int i = 0; i < doors.length; ++i) {
            if (doors[i] != null && doors[i].alive) {
               doors[i].update();
            }
         }
      }

   }

   public static final void initAll() {
      // Integer division drops any trailing partial record.
      doors = new Door[rawDoorData.length / recordSize];

      int i;
      for(i = 0; i < doors.length; ++i) {
         doors[i] = new Door();
      }

      // One buffer is reused for every record.
      short[] entry = new short[recordSize];

      for(i = 0; i < doors.length; ++i) {
         for(int j = 0; j < recordSize; ++j) {
            entry[j] = rawDoorData[i * recordSize + j];
         }

         // Fresh doors are not alive, so record i lands in doors[i].
         for(int k = 0; k < doors.length; ++k) {
            if (!doors[k].alive) {
               doors[k].load(entry);
               break;
            }
         }

         // Loaded only on the first record, so a map with no doors loads no door graphics.
         if (doorImage == null) {
            doorImage = ResourceLoader.loadResImage(9, "door");
            loadResources();
         }
      }

      rawDoorData = null;
   }

   /**
    * Sends the first hero to the destination map and point with this door's facing, then picks the
    * game state from the new map id: ids 3 to 62 give state 1, e.g. map 3 gives 1 and map 63 gives
    * 0.
    */
   public final void open() {
      MapRenderer.setMapId(this.destMapId);
      GameCanvas.heroes[0].x = this.destX;
      GameCanvas.heroes[0].y = this.destY;
      GameCanvas.heroes[0].frameOffset = GameCanvas.heroes[0].facingDir = this.frameOffset;
      GameCanvas.heroes[0].setMode((byte)1);
      Player2.resetTrail();
      GameCanvas.changeState(4);
      if (MapRenderer.getMapId() >= 3 && MapRenderer.getMapId() < 63) {
         GameCanvas.setGameState((byte)1);
      } else {
         GameCanvas.setGameState((byte)0);
      }

   }

   public static final void release() {
      doors = null;
      partBounds = null;
      offsets = null;
      sequence = null;
      doorImage = null;
   }

   public static final void loadResources() {
      // Stream layout: a short array of part bounds, a 2D short array of offsets, a frame count
      // byte, then two bytes per frame.
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/res/door/0.mf"));

      try {
         partBounds = ResourceLoader.readShortArray(stream);
         offsets = ResourceLoader.readShortArray2D(stream);
         sequence = new byte[stream.readByte()];

         for(int i = 0; i < sequence.length; ++i) {
            // first byte of each pair is skipped
            stream.readByte();
            sequence[i] = stream.readByte();
         }

         stream.close();
         System.gc();
      } catch (IOException ex) {
         System.out.println("read doorImgData ex = " + ex);
      }

   }

   /**
    * Part numbers are 1-based and their sign is ignored, so part must be nonzero: part -2 gives
    * index 1 and copies partBounds[4] to partBounds[7].
    */
   public final short[] getPartBounds(int part, int image) {
      short[] bounds = new short[4];
      int partIndex = Math.abs(part) - 1;

      for(int i = 0; i < bounds.length; ++i) {
         bounds[i] = partBounds[(partIndex << 2) + i];
      }

      return bounds;
   }

   public final int getStateIndex(int state) {
      return state;
   }

   public final Image getImage(int index) {
      return doorImage;
   }

   public final short[] getOffsets(int index) {
      // Offset tables are numbered from 1.
      return offsets[index - 1];
   }

   /**
    * Uses this door's current frame rather than the argument.
    */
   public final short getSequence(int index) {
      return sequence[this.frame];
   }

   /**
    * Returns the last valid frame index, one less than the sequence length.
    */
   public final int getFrameCount() {
      return sequence.length - 1;
   }
}
