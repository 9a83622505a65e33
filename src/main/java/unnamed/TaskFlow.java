/*
 * Drives a linear chain of quest steps, each described by a row of stepConfig that names a start
 * trigger, an end trigger, a goal and a reward. stepStates holds 0 (not started), 1 (running) or 2
 * (finished) per step, and setting 2 moves currentStep to the next step. update is polled: a
 * running step is checked for its end trigger, then a step still at 0 is checked for its start
 * trigger, which sets up goal counters and opens the step dialog. Between polls, kills feed goal
 * type 0 and recorded NPC encounters feed goal type 1, raising stepDone once the target count is
 * reached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskFlow {
   /**
    * Count toward the current goal; for goal type 1 it is also the index of the next free row in
    * progressRecords.
    */
   public static int progress = 0;
   /**
    * Raised when the goal's target count is reached and cleared whenever the step advances or
    * resets.
    */
   private static boolean stepDone = false;
   private static boolean ready = false;
   private static byte currentStep = 0;
   /**
    * One state per step, 0, 1 or 2; only steps below its length can be tracked.
    */
   public static byte[] stepStates;

   // per step: {startType, startId, endType, endId, goalType, goalIdx, rewardType, rewardIdx}
   private static byte[][] stepConfig = new byte[][]{{0, 0, 0, 2, -1, 0, -1, 0}, {0, 2, 0, 6, 0, 0, 0, 0}, {0, 6, 0, 7, 0, 1, 0, 0}, {0, 7, 0, 10, -1, 0, -1, 0}, {0, 10, 0, 11, -1, 0, -1, 0}, {0, 11, 0, 14, -1, 0, -1, 0}, {0, 14, 0, 17, -1, 0, -1, 0}, {0, 17, 0, 18, -1, 0, -1, 0}, {0, 18, 0, 23, 1, 0, -1, 0}, {0, 23, 0, 26, -1, 0, -1, 0}, {0, 26, 0, 28, 1, 1, -1, 0}, {0, 28, 0, 30, -1, 0, -1, 0}, {0, 30, 0, 33, -1, 0, -1, 0}, {0, 33, 0, 37, -1, 0, -1, 0}, {0, 37, 0, 41, -1, 0, -1, 0}, {0, 41, 0, 43, -1, 0, -1, 0}, {0, 43, 0, 46, 6, 0, -1, 0}, {0, 46, 0, 50, -1, 0, -1, 0}, {0, 50, 0, 55, -1, 0, -1, 0}, {0, 55, 0, 55, -1, 0, -1, 0}};
   private static short[][] firstRewardTable = new short[][]{{0, 1, 4}};
   private static short[][] secondRewardTable = new short[][]{{0, 1}};
   /**
    * Rows of {monster sprite id, kills required}, chosen by the goal index column.
    */
   private static short[][] killGoals = new short[][]{{0, 10}, {1, 10}};
   /**
    * Encounters required for goal type 1, indexed by goal index: goal 0 needs 21.
    */
   private static short[] targetCounts = new short[]{21, 20};
   /**
    * Maps on which goal type 1 encounters may be recorded, per goal index: goal 0 uses maps 11, 12
    * and 13.
    */
   private static short[][] goalMapIds = new short[][]{{11, 12, 13}, {15, 16}};
   private static final short[][] coinRewards = new short[][]{{1000}};
   /**
    * Rows of {1-based party slot, experience amount}.
    */
   private static final short[][] expRewards = new short[][]{{1, 1000}, {2, 500}, {3, 300}};
   /**
    * Rows of {item id, item type, level, count}.
    */
   private static final short[][] itemRewards = new short[][]{{10, 10, 155, 1}, {20, 21, 3, 10}, {61, 11, 3, 1}};
   /**
    * Rows of {map id, NPC spawn index}; -1 in both marks an empty row.
    */
   public static int[][] progressRecords = new int[1][2];

   public static final byte getGoalType(int stepIndex) {
      return stepConfig[stepIndex][4];
   }

   public static final void setStepDone(boolean done) {
      stepDone = done;
   }

   public static final boolean isStepDone() {
      return stepDone;
   }

   public static final void setReady(boolean value) {
      ready = value;
   }

   public static final boolean isReady() {
      return ready;
   }

   /**
    * Type 0 only zeroes progress; type 1 also allocates one empty record per required encounter,
    * e.g. 21 rows for goal 0. Other goal types need no setup.
    */
   private static void initGoal() {
      try {
         byte goalIdx = stepConfig[currentStep][5];
         switch(stepConfig[currentStep][4]) {
         case 0:
            progress = 0;
            return;
         case 1:
            progress = 0;
            progressRecords = new int[targetCounts[goalIdx]][2];

            for(int i = 0; i < progressRecords.length; ++i) {
               progressRecords[i][0] = -1;
               progressRecords[i][1] = -1;
            }

            return;
         case 2:
         case 5:
         default:
            break;
         case 3:
            break;
         case 4:
            break;
         case 6:
            return;
         }
      } catch (Exception ex) {
         System.out.println("updateEnd error = " + ex);
      }

   }

   /**
    * Reward type -1 matches no case, so those steps grant nothing. Each granted reward sets game
    * state 16 with a matching tip text.
    */
   private static void grantReward() {
      try {
         byte rewardIdx = stepConfig[currentStep][7];
         switch(stepConfig[currentStep][6]) {
         case 0:
            short coins = coinRewards[rewardIdx][0];
            Player2.addGold(coins);
            GameCanvas.setGameState((byte)16);
            GameCanvas.tipTitle = "获得  " + coins + "金币";
            return;
         case 1:
            short itemId = itemRewards[rewardIdx][0];
            short itemType = itemRewards[rewardIdx][1];
            short itemLevel = itemRewards[rewardIdx][2];
            short itemCount = itemRewards[rewardIdx][3];

            // register is called once per unit, so a count of 10 adds ten separate entries.
            for(int i = 0; i < itemCount; ++i) {
               Player2.register(itemId, itemType, 0, itemLevel, true, -1);
            }

            GameCanvas.setGameState((byte)16);
            GameCanvas.tipTitle = "获得 " + ResourceLoader.itemNames[rewardIdx] + itemCount + "个";
            return;
         case 2:
            short slot = expRewards[rewardIdx][0];
            short exp = expRewards[rewardIdx][1];
            // Party slots in expRewards are 1-based.
            GameCanvas.party[slot - 1].addExperience(exp);
            GameCanvas.setGameState((byte)16);
            GameCanvas.tipTitle = "获得 " + exp + "经验";
         }
      } catch (Exception ex) {
         System.out.println("updateEnd error = " + ex);
      }

   }

   public static final void onMonsterKilled(Monster monster) {
      if (getGoalType(currentStep) == 0) {
         byte goalIdx = stepConfig[currentStep][5];
         short targetSprite = killGoals[goalIdx][0];
         short requiredCount = killGoals[goalIdx][1];
         if (targetSprite == monster.spriteId) {
            ++progress;
            System.out.println("number3 = " + requiredCount);
            // Clamped so later kills cannot push the display past the target, e.g. 10/10 stays
            // 10/10.
            if (progress >= requiredCount) {
               progress = requiredCount;
               setStepDone(true);
            }
         }
      }

   }

   /**
    * Callers must keep progress below the row count that initGoal allocated; reaching targetCounts
    * completes the step before that limit is hit.
    */
   public static final void recordProgress(WanderingNpc npc) {
      if (getGoalType(currentStep) == 1) {
         byte goalIdx = stepConfig[currentStep][5];
         progressRecords[progress][0] = MapRenderer.getMapId();
         progressRecords[progress][1] = npc.spawnIndex;

         for(int r = 0; r < progressRecords.length; ++r) {
            System.out.println("{" + progressRecords[r][0] + "," + progressRecords[r][1] + "},");
         }

         ++progress;
         System.out.println("number = " + progress);
         if (progress >= targetCounts[goalIdx]) {
            progress = targetCounts[goalIdx];
            System.out.println("完成任务!!!");
            setStepDone(true);
         }
      }

   }

   /**
    * Takes back the last recorded encounter; progress must be above zero.
    */
   public static final void undoRecord() {
      if (canRecord()) {
         --progress;
         progressRecords[progress][0] = -1;
         progressRecords[progress][1] = -1;
      }

   }

   /**
    * True only while the current step has goal type 1 and the current map is one of that goal's
    * maps.
    */
   public static final boolean canRecord() {
      if (getGoalType(currentStep) == 1) {
         byte goalIdx = stepConfig[currentStep][5];

         for(int i = 0; i < goalMapIds[goalIdx].length; ++i) {
            if (goalMapIds[goalIdx][i] == MapRenderer.getMapId()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Marks group-1 NPCs already recorded on this map as dead, so they do not count or appear again
    * after a map reload.
    */
   public static final void hideRecordedEnemies() {
      if (canRecord()) {
         for(int i = 0; i < GameCanvas.npcs[1].length; ++i) {
            for(int p = 0; p < progressRecords.length; ++p) {
               if (GameCanvas.npcs[1][i].spawnIndex == progressRecords[p][1] && MapRenderer.getMapId() == progressRecords[p][0]) {
                  GameCanvas.npcs[1][i].alive = false;
               }
            }
         }
      }

   }

   /**
    * All steps start at state 0 because a new byte array is zero-filled.
    */
   public static final void init() {
      stepStates = new byte[19];
      currentStep = 0;
      reset();
   }

   private static void reset() {
      stepDone = false;
      progress = 0;
      // Replaces the records with a single placeholder row until initGoal sizes them for a type 1
      // goal.
      progressRecords = new int[1][2];
   }

   public static final byte getCurrentStep() {
      return currentStep;
   }

   public static final void setCurrentStep(byte step) {
      currentStep = step;
   }

   /**
    * State 2 advances currentStep unless it is the last tracked step, leaving the new step at its
    * own stored state.
    */
   private static void setStepState(byte state) {
      stepStates[currentStep] = state;
      if (stepStates[currentStep] == 2 && currentStep < stepStates.length - 1) {
         ++currentStep;
         stepDone = false;
      }

   }

   public static final byte getStepState() {
      return stepStates[currentStep];
   }

   public static final byte getStateAt(int index) {
      // Indices past the tracked steps report -1 instead of throwing.
      return index >= stepStates.length ? -1 : stepStates[index];
   }

   public static final void drawProgress(Graphics g, int x, int y) {
      // The anchor value 20 is Graphics.TOP plus Graphics.LEFT.
      g.setColor(0xFFFFFF);
      byte goalIdx = stepConfig[currentStep][5];
      switch(stepConfig[currentStep][4]) {
      case 0:
         g.drawString("任务进度:" + progress + "/" + killGoals[goalIdx][1], x, y, 20);
         return;
      case 1:
         g.drawString("任务进度:" + progress + "/" + targetCounts[goalIdx], x, y, 20);
      case 2:
      case 3:
      case 4:
      case 5:
      default:
         break;
      case 6:
         if (isStepDone()) {
            g.drawString("任务进度:完成", x, y, 20);
         } else {
            g.drawString("任务进度:未完成", x, y, 20);
         }
      }

   }

   public static final void showStepDialog() {
      GameCanvas.heroes[0].setMode((byte)1);
      GameCanvas.startDialog(3, currentStep);
      GameCanvas.setGameState((byte)6);
   }

   private static void startTask() {
      try {
         byte startId = stepConfig[currentStep][1];
         // Start type 0 waits for a matching cartoon, 1 for talking to a matching sprite, and any
         // other type starts at once.
         switch(stepConfig[currentStep][0]) {
         case 0:
            System.out.println("Demo.actionId = " + CartoonPlayer.cartoonIndex + " id = " + startId);
            if (CartoonPlayer.cartoonIndex == startId) {
               setStepState((byte)1);
            }
            break;
         case 1:
            if (GameCanvas.talkTarget.spriteId == startId) {
               setStepState((byte)1);
            }
            break;
         default:
            setStepState((byte)1);
         }

         // Goal setup and the dialog run only when this call actually started the step.
         if (getStepState() == 1) {
            initGoal();
            showStepDialog();
         }
      } catch (Exception ex) {
         System.out.println("taskStart error = " + ex);
      }

   }

   public static final void endTask() {
      try {
         byte endId = stepConfig[currentStep][3];
         // End types mirror start types; on a match, the step is finished, counters are reset and
         // the reward is granted in that order.
         switch(stepConfig[currentStep][2]) {
         case 0:
            if (CartoonPlayer.cartoonIndex == endId) {
               setStepState((byte)2);
               reset();
               grantReward();
            }
            break;
         case 1:
            if (GameCanvas.talkTarget.spriteId == endId) {
               setStepState((byte)2);
               reset();
               grantReward();
            }
         }
      } catch (Exception ex) {
         System.out.println("taskEnd error = " + ex);
      }

   }

   /**
    * The end check comes first so a step that finishes here leaves currentStep on the next step at
    * state 0, whose start is then tried in the same call; step 0 ends on cartoon 2 and step 1
    * starts on cartoon 2.
    */
   public static final void update() {
      if (getStepState() == 1) {
         endTask();
      }

      if (getStepState() == 0) {
         startTask();
         setReady(true);
      }

   }
}
