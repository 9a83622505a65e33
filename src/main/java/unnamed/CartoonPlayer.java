/*
 * Runs scripted cutscenes that the code calls cartoons. The static initializer fills fixed tables
 * that give each cartoon a map, a required task step, a trigger kind, an end action and two
 * arguments; loadScript reads the cast lists, hero and NPC start spots and per-frame commands from
 * a resource. The trigger scans (playTriggered, playForNpc, playForDoor, playAfterBattle) call
 * startCartoon, which marks the cartoon played, places heroes, runs initCartoon, loads actors and
 * switches the map; updateCartoon then walks heroes, executes one frame of commands per tick,
 * gathers the party and calls finishCartoon. Camera pans run separately through startMove,
 * setupMove and updateMove, with paintLetterbox drawing bars meanwhile. All state is static and
 * shared, so loadScript must run before any cartoon starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Only one cartoon can run at a time, because cartoonIndex, frameIndex, state and every
 * camera-move field are static and shared by all methods.
 */
public final class CartoonPlayer
{
    /**
     * One Effect per cast entry, created in initCartoon and set up by command 11 at the command's
     * target index; resetCartoons and releaseCartoon set it to null, which paintActorEffects
     * tolerates.
     */
    private static Effect[] actorEffects;
    /**
     * -1 means not yet played and startCartoon stores 1; the scans require -1, except playForDoor
     * for a cartoon with a required task step, which does not check it.
     */
    public static byte[] playedFlags;
    // per cartoon: map id, required task step (-1 = none), trigger kind, end action, trigger argument, end argument
    private static short[][] cartoonTable;
    /**
     * Pairs of (enemy count, enemy id); finishCartoon indexes them by column 5 for end action 1,
     * and playAfterBattle indexes them by column 4 for trigger kind 2 and matches the id.
     */
    private static byte[][] battleSetups;
    /**
     * Destination map ids for end action 2, indexed by cartoonTable column 5.
     */
    private static byte[] sceneIds;
    /**
     * World points indexed by column 4 of trigger-kind-0 rows; moveCameraToStart subtracts 120 and
     * 160 so the point lands at the centre of the 240x320 view.
     */
    private static short[][] focusPoints;
    /**
     * Inclusive (minX, minY, maxX, maxY) boxes for trigger kind 1, indexed by column 4 and tested
     * against the leader's position.
     */
    private static short[][] triggerRects;    
    /**
     * Single door sprite id per row for trigger kind 3; playForDoor compares it with
     * door.spriteId.
     */
    private static short[][] doorIds;
    /**
     * Cartoon phase read by updateCartoon: 0 walks heroes to their start spots, 1 runs frame
     * commands, 2 gathers heroes at the leader; moveActorTowards also reads it to choose the final
     * facing.
     */
    private static int state;
    /**
     * Page data handed to GameCanvas.storyPage by command 15.
     */
    private static int[][] storyPages;
    /**
     * Camera bounds (minX, minY, maxX, maxY) for command 4; a max of -1 is widened to 10000.
     */
    private static byte[][] cameraRanges;
    /**
     * Rows of (focusX, focusY, moveMode, holdFrames) passed unchanged to startMove by command 3.
     */
    private static short[][] cameraSpots;
    /**
     * Gold amounts for command 7, column 0 only.
     */
    private static short[][] coinRewards;
    /**
     * Rows of (1-based party slot, experience) for command 8.
     */
    private static short[][] expRewards;
    /**
     * Rows of (item id, item type, level, count) for command 9.
     */
    private static short[][] itemRewards;
    /**
     * Rows of (effect id, x, y) for command 11.
     */
    private static short[][] effectTable;
    /**
     * Single balloon state per row, passed to heroBalloon by actor action 7.
     */
    private static byte[][] balloonStates;
    /**
     * Single facing code per row for actor actions 0, 1 and 6.
     */
    private static short[][] facingTable;
    /**
     * Rows of (facing, dx, dy, x, y): action 2 walks the actor with that velocity toward (x, y),
     * and action 5 places it at (x, y) at once.
     */
    private static short[][] walkTable;
    /**
     * Per cartoon, one (facing, x, y) triple per party slot; end action 2 reads the row of the
     * following cartoon to place heroes on the new map.
     */
    private static short[][] heroStarts;
    /**
     * Per cartoon, one (facing, x, y) style triple per NPC cast entry, in cast order with hero
     * entries skipped; loadActors passes it to initFromPath.
     */
    private static short[][] npcStarts;
    // per cartoon: groups of three shorts (kind 0 = hero / 1 = NPC, sprite type, sprite id)
    private static short[][] castLists;
    // per cartoon and frame: groups of four shorts (command, target, action, argument)
    private static short[][][] frameCommands;
    /**
     * Rows whose column 0 chooses the flashScreen overload: 0 passes columns 1, 2 and 3, any other
     * value passes columns 1 and 3.
     */
    private static int[][] flashParams;
    /**
     * One flag per party slot, set by moveActorTowards when that hero stands exactly on its
     * destination; updateCartoon counts them to leave states 0 and 2.
     */
    private static boolean[] arrived;
    /**
     * Row used in every per-cartoon table; it stays set after the cartoon ends, so releaseCartoon
     * and finishCartoon still read the finished cartoon's data.
     */
    public static int cartoonIndex = 0;
    /**
     * Cast entries in the current cartoon, the cast list length divided by 3.
     */
    private static int actorCount;
    /**
     * Ticks to idle before the next frame runs; set by command 6 and counted down in
     * updateCartoon.
     */
    private static int waitFrames = 0;    
    /**
     * Next frame row to execute; updateCartoon increments it after running a frame and command 16
     * overwrites it to jump.
     */
    private static int frameIndex;
    public static boolean playing;
    /**
     * Per-tick camera offsets from setupMove; each is zeroed once its axis reaches or passes the
     * target.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Camera move phase used by updateMove; see the comment on that method.
     */
    private static int phase;
    /**
     * 0 makes updateMove close the letterbox and restore the saved camera; any other value ends
     * the move with the camera left at the focus.
     */
    private static int moveMode;
    /**
     * Direction codes in the same convention as moveActorTowards: dirX 3 means moving toward
     * larger x, 2 toward smaller; dirY 1 toward larger y, 0 toward smaller.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Camera position before the move, restored when moveMode is 0.
     */
    private static int savedX;
    private static int savedY;
    /**
     * Camera position before the latest step; if a step leaves the camera unchanged, the pan is
     * treated as finished.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Ticks the camera is held at the focus before phase 2 starts.
     */
    private static int holdFrames;
    /**
     * Camera top-left to reach, the focus point minus half the 240x320 view.
     */
    public static int targetX;
    public static int targetY;            
    
    /**
     * Starts the first cartoon, in table order, that is on the current map, unplayed, past its
     * task-step check and either of trigger kind 0 (immediate) or kind 1 with the leader inside
     * its rectangle; it does nothing while ResourceLoader.loading is set and starts at most one
     * cartoon per call.
     */
    public static final void playTriggered()
    {
        if(ResourceLoader.loading)
        {
            return;
        }
        
        // The rectangle test uses the player object while it is alive and falls back to heroes[0]
        // otherwise.
        GameObject leader;
        if (GameCanvas.player.alive) {
        	leader = GameCanvas.player;
        }else {
        	leader = GameCanvas.heroes[0];
        }
        
        for(int i = 0; i < cartoonTable.length; i++) {
            // Skips the row unless the task check passes and the row is on the current map and
            // unplayed; the task check passes with no required step (-1), or with that step in
            // state 1 and either goal type -1 or TaskFlow.isStepDone().
            if(((cartoonTable[i][1] != -1) &&
                    ((TaskFlow.stepStates[cartoonTable[i][1]] != 1) || ((TaskFlow.getGoalType(cartoonTable[i][1]) != -1) &&
                            !TaskFlow.isStepDone())))
                    || (MapRenderer.getMapId() != cartoonTable[i][0] || (playedFlags[i] != -1))) {
                continue;
            }

            if(cartoonTable[i][2] == 0) {
                startCartoon(i);
                return;
            }else if (cartoonTable[i][2] == 1) {
                int rect = cartoonTable[i][4];
                // Bounds are inclusive: with triggerRects[0] = (314, 390, 400, 460) a leader at
                // (314, 460) starts the cartoon, one at (313, 400) does not.
                if((leader.x >= triggerRects[rect][0]) && (leader.y >= triggerRects[rect][1]) && (leader.x <= triggerRects[rect][2]) && (leader.y <= triggerRects[rect][3])) {
                    startCartoon(i);
                    return;
                }
            }
        }
    }

	/**
	 * Applies the same eligibility as playTriggered but only to trigger kind 4 rows whose column 4
	 * equals the NPC's spriteId; returns true when a cartoon was started, false otherwise.
	 */
	public static final boolean playForNpc(WanderingNpc npc) {
        for(int i = 0; i < cartoonTable.length; i++) {
            if(((cartoonTable[i][1] == -1) ||
                    ((TaskFlow.stepStates[cartoonTable[i][1]] == 1) && ((TaskFlow.getGoalType(cartoonTable[i][1]) == -1) ||
                            TaskFlow.isStepDone())))
                    && ((MapRenderer.getMapId() == cartoonTable[i][0]) && (playedFlags[i] == -1))) {
                if(cartoonTable[i][2] == 4 && cartoonTable[i][4] == npc.spriteId) {
                    startCartoon(i);
                    return true;
                }
            }
        }
		return false;
	}
	
	/**
	 * Handles trigger kind 3 rows on the current map, whose column 4 indexes doorIds; without a
	 * required step the row must be unplayed, with one the step's getStateAt must be 1. The door
	 * is deactivated before the cartoon starts and true is returned.
	 */
	public static final boolean playForDoor (Door door) {
		for(int i = 0; i < cartoonTable.length; ++i) {
			if (MapRenderer.getMapId() == cartoonTable[i][0] && cartoonTable[i][2] == 3) {
				int doorIndex = cartoonTable[i][4];
				if(cartoonTable[i][1] == -1) {
					if(CartoonPlayer.playedFlags[i] == -1 && doorIds[doorIndex][0] == door.spriteId) {
						door.active = false;
						CartoonPlayer.startCartoon(i);
						return true;
					}
				}
				else if(TaskFlow.getStateAt(cartoonTable[i][1]) == 1 && doorIds[doorIndex][0] == door.spriteId) {
					door.active = false;
					CartoonPlayer.startCartoon(i);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Advances each live effect one tick and draws it, so effect animation runs at the paint rate;
	 * dead slots are skipped and a null array draws nothing.
	 */
	public static final void paintActorEffects(Graphics g)
    {
    	if (actorEffects != null) {	
		        for(int i = 0; i < actorEffects.length; ++i)
		        {
		            if(!actorEffects[i].alive)
		            {
		                continue;
		            }
		
		            actorEffects[i].tickOnce();
		            actorEffects[i].render(g);
		        }
        } 
    }
	
	/**
	 * During game state 12 draws black bars of height stateTimer at the top and bottom of the
	 * 240x320 screen; once updateMove grows stateTimer to 160 the two bars cover the whole height.
	 */
	public static final void paintLetterbox(Graphics g)
    {
        if(GameCanvas.gameState == 12)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, GameCanvas.stateTimer);
            g.fillRect(0, 320 - GameCanvas.stateTimer, 240, GameCanvas.stateTimer);
        }
    }
	
	/**
	 * Lets other code reposition playback; updateCartoon runs frame index next unless a wait is
	 * pending.
	 */
	public static final void setFrameIndex(int index)
    {
        CartoonPlayer.frameIndex = index;
    }
	
	/**
	 * Reads the four shorts of command commandIndex in the current frame, so command 2 reads
	 * indices 8 to 11, and dispatches on the first; arg mostly indexes one of the tables above.
	 */
	private static void executeCommand(int commandIndex)
    {
        short command = CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex][CartoonPlayer.frameIndex][commandIndex * 4 + 0];
        short target = CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex][CartoonPlayer.frameIndex][commandIndex * 4 + 1];
        short action = CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex][CartoonPlayer.frameIndex][commandIndex * 4 + 2];
        short arg = CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex][CartoonPlayer.frameIndex][commandIndex * 4 + 3];
        switch(command)
        {
            // Pans the camera to a cameraSpots row, switching to game state 12 until updateMove
            // returns to state 10.
            case 3:
            {
                CartoonPlayer.startMove(CartoonPlayer.cameraSpots[arg][0], CartoonPlayer.cameraSpots[arg][1], CartoonPlayer.cameraSpots[arg][2], CartoonPlayer.cameraSpots[arg][3]);
                return;
            }
            // Shows the actor with matching spriteId and applies an action through setupActor; an
            // id matching no hero or group-0 NPC is ignored.
            case 0:
            case 1:
            {
                Mover actor = CartoonPlayer.findActor(target);
                if(actor == null)
                {
                    return;
                }

                actor.hidden = false;
                CartoonPlayer.setupActor(actor, target, action, arg);
                return;
            }
            case 5:
            {
                Mover actor = CartoonPlayer.findActor(target);
                if(actor == null)
                {
                    return;
                }

                actor.hidden = true;
                return;
            }
            // The wait is checked only at the next updateCartoon call, so any commands after this
            // one in the same frame still run this tick.
            case 6:
            {
                CartoonPlayer.waitFrames = arg;
                return;
            }
            case 4:
            {
                byte minX = CartoonPlayer.cameraRanges[arg][0];
                byte minY = CartoonPlayer.cameraRanges[arg][1];
                int maxX = CartoonPlayer.cameraRanges[arg][2];
                // Max values are read as int so that -1 survives for the no-limit check; for row
                // 1, (2, 2, -1, -1) becomes setCameraRange(2, 2, 10000, 10000).
                int maxY = CartoonPlayer.cameraRanges[arg][3];
                // -1 stands for no limit
                if(maxX == -1)
                {
                    maxX = 10000;
                }

                if(maxY == -1)
                {
                    maxY = 10000;
                }

                GameCanvas.setCameraRange(minX, minY, maxX, maxY);
                return;
            }
            case 7:
            {
                // Clears rewardPending, adds the gold and shows the tip in game state 15; arg 1
                // gives 500 gold.
                GameCanvas.rewardPending = false;
                short coins = CartoonPlayer.coinRewards[arg][0];
                Player2.addGold(coins);
                GameCanvas.setGameState((byte)15);
                GameCanvas.tipTitle = "\u83b7\u5f97  " + coins + "\u91d1\u5e01";
                return;
            }
            case 8:
            {
                GameCanvas.rewardPending = false;
                short slot = CartoonPlayer.expRewards[arg][0];
                short experience = CartoonPlayer.expRewards[arg][1];
                // Slot is 1-based: expRewards row 1 (2, 500) adds 500 experience to party[1].
                GameCanvas.party[slot - 1].addExperience(experience);
                GameCanvas.setGameState((byte)15);
                GameCanvas.tipTitle = "\u83b7\u5f97 " + experience + "\u7ecf\u9a8c";
                return;
            }
            case 10:
            {
                // Every trap whose type equals target is changed: arg -1 sets status 1, other args
                // call setMode(1).
                short trapType = target;
                int i = 0;
                while(i < Trap.traps.length)
                {
                    if(Trap.traps[i].type == trapType)
                    {
                        if(arg == -1)
                        {
                            Trap.traps[i].status = 1;
                            // For trap type 14 on map 18 the -1 case also kills every NPC in group
                            // 1.
                            if(trapType == 14 && MapRenderer.getMapId() == 18)
                            {
                                int n = 0;
                                while(n < GameCanvas.npcs[1].length)
                                {
                                    GameCanvas.npcs[1][n].alive = false;
                                    ++n;
                                }
                            }
                        }
                        else
                        {
                            Trap.traps[i].setMode((byte)1);
                        }
                    }

                    ++i;
                }

                return;
            }
            case 11:
            {
                short effectId = CartoonPlayer.effectTable[arg][0];
                short effectX = CartoonPlayer.effectTable[arg][1];
                short effectY = CartoonPlayer.effectTable[arg][2];
                Effect.loadEffect(effectId);
                // The effect goes into actorEffects[target], so target must be below the current
                // actorCount.
                Effect.setup(CartoonPlayer.actorEffects[target], effectId, effectX, effectY);
                return;
            }
            case 15:
            {
                GameCanvas.storyPage = CartoonPlayer.storyPages[arg];
                GameCanvas.setGameState((byte)20);
                return;
            }
            case 12:
            {
                // Column 0 selects which flashScreen overload receives the colour and duration
                // columns.
                if(CartoonPlayer.flashParams[arg][0] == 0)
                {
                    GameCanvas.flashScreen(CartoonPlayer.flashParams[arg][1], CartoonPlayer.flashParams[arg][2], CartoonPlayer.flashParams[arg][3]);
                    return;
                }

                GameCanvas.flashScreen(CartoonPlayer.flashParams[arg][1], CartoonPlayer.flashParams[arg][3]);
                return;
            }
            case 13:
            {
                TunnelRenderer.start();
                return;
            }
            case 14:
            {
                GameCanvas.startFade();
                return;
            }
            // Command 2 has no effect here.
            case 2:
            {
                return;
            }
            case 9:
            {
                GameCanvas.rewardPending = false;
                short itemId = CartoonPlayer.itemRewards[arg][0];
                short itemType = CartoonPlayer.itemRewards[arg][1];
                short itemLevel = CartoonPlayer.itemRewards[arg][2];
                short count = CartoonPlayer.itemRewards[arg][3];
                int n = 0;
                // Registers one item per iteration, so itemRewards row 3 (80, 14, 0, 10) calls
                // register ten times, then shows the tip in state 15.
                while(n < count)
                {
                    Player2.register(itemId, itemType, 0, itemLevel, true, -1);
                    ++n;
                }

                GameCanvas.setGameState((byte)15);
                GameCanvas.tipTitle = "\u83b7\u5f97 " + ResourceLoader.itemNames[itemId] + count + "\u4e2a";
                return;
            }
            case 16:
            {
                // Jump: updateCartoon increments frameIndex after the frame, so arg 4 becomes 3
                // here and frame 4 runs next; commands later in this frame are then read from row
                // arg - 1, since both loops index by frameIndex.
                CartoonPlayer.frameIndex = arg - 1;
                return;
            }
        }
    } 
    
    /**
     * Applies an actor action: 0 and 1 set facing and state 1; 3 and 8 reset the balloon and open
     * a dialog of kind 0 or 2 in state 11; 4 and 9 open a kind-0 dialog in state 15; 6 sets facing
     * and state 4; 5 teleports; 2 starts a walk; 7 changes the balloon only. The spriteId
     * parameter is not read.
     */
    private static void setupActor(Mover actor, int spriteId, int action, int arg)
    {
        switch(action)
        {
            case 0:
            case 1:
            {
                actor.facingDir = CartoonPlayer.facingTable[arg][0];
                actor.setState((byte)1);
                break;
            }
            case 3:
            {
                GameCanvas.heroBalloon.setState((byte)0);
                actor.setState((byte)1);
                GameCanvas.startDialog(0, arg);
                GameCanvas.setGameState((byte)11);
                break;
            }
            case 8:
            {
                GameCanvas.heroBalloon.setState((byte)0);
                actor.setState((byte)1);
                GameCanvas.startDialog(2, arg);
                GameCanvas.setGameState((byte)11);
                break;
            }
            case 4:
            {
                actor.setState((byte)1);
                GameCanvas.startDialog(0, arg);
                GameCanvas.setGameState((byte)15);
                break;
            }
            case 6:
            {
                actor.facingDir = CartoonPlayer.facingTable[arg][0];
                actor.setState((byte)4);
                break;
            }
            case 5:
            {
                actor.facingDir = CartoonPlayer.walkTable[arg][0];
                actor.setPosition(CartoonPlayer.walkTable[arg][3], CartoonPlayer.walkTable[arg][4]);
                actor.setState((byte)1);
                break;
            }
            case 2:
            {
                actor.facingDir = CartoonPlayer.walkTable[arg][0];
                actor.setState((byte)3);
                actor.dx = CartoonPlayer.walkTable[arg][1];
                actor.dy = CartoonPlayer.walkTable[arg][2];
                actor.targetX = CartoonPlayer.walkTable[arg][3];
                actor.targetY = CartoonPlayer.walkTable[arg][4];
                break;
            }
            case 9:
            {
                actor.setState((byte)1);
                GameCanvas.startDialog(0, arg);
                GameCanvas.setGameState((byte)15);
                break;
            }
            case 7:
            {
                GameCanvas.heroBalloon.setState(CartoonPlayer.balloonStates[arg][0]);
                break;
            }
        }

        // Only actions 3 and 7 leave the actor flipped; every other action clears it.
        if(action != 7 && action != 3)
        {
            actor.flipped = false;
        }
        else
        {
            actor.flipped = true;
        }

        // Action 9 marks a reward tip pending; any other action clears the flag and, if it was
        // set, first starts transition type 3 from counter 0.
        if(action == 9)
        {
            GameCanvas.rewardPending = true;
        }
        else
        {
            if(GameCanvas.rewardPending)
            {
                GameCanvas.transitionType = 3;
                GameCanvas.transitionCounter = 0;
            }

            GameCanvas.rewardPending = false;
        }

        // Only action 0 sets mustWalk, the one difference between actions 0 and 1.
        if(action == 0)
        {
        	actor.mustWalk = true;
        }
        else
        {
        	actor.mustWalk = false;
        }
    }
    
	/**
	 * Returns the first hero, then the first group-0 NPC, with this spriteId, or null; loadActors
	 * places cast NPCs in group 0, so they are found here.
	 */
	private static Mover findActor(int spriteId)
    {
        int i = 0;
        while(i < GameCanvas.heroes.length)
        {
            if(GameCanvas.heroes[i].spriteId == spriteId)
            {
                return GameCanvas.heroes[i];
            }

            ++i;
        }

        i = 0;
        while(i < GameCanvas.npcs[0].length)
        {
            if(GameCanvas.npcs[0][i].spriteId == spriteId)
            {
                return GameCanvas.npcs[0][i];
            }

            ++i;
        }

        return null;
    }
	
	/**
	 * Only sets status 3 and a velocity of 4 toward the destination; the position changes
	 * elsewhere. The x test runs after the y test and overwrites it, so from (10, 10) to (20, 0)
	 * the actor first moves +x with dy 0 and moves on y only once x matches.
	 */
	private static void moveActorTowards(Player2 actor, int destX, int destY, int heroIndex)
    {
        actor.status = actor.nextStatus = 3;
        actor.targetX = destX;
        actor.targetY = destY;
        if(actor.y > destY)
        {
            actor.frameOffset = 0;
            actor.facingDir = 0;
            actor.dx = 0;
            actor.dy = -4;
        }
        else if(actor.y < destY)
        {
            actor.frameOffset = 1;
            actor.facingDir = 1;
            actor.dx = 0;
            actor.dy = 4;
        }

        if(actor.x > destX)
        {
            actor.frameOffset = 2;
            actor.facingDir = 2;
            actor.dx = -4;
            actor.dy = 0;
        }
        else if(actor.x < destX)
        {
            actor.frameOffset = 3;
            actor.facingDir = 3;
            actor.dx = 4;
            actor.dy = 0;
        }

        // Arrival needs exact equality; the hero then stands (status 1), facing its start facing
        // in state 0 or heroes[0]'s frameOffset in other states.
        if(actor.x == destX && actor.y == destY)
        {
            CartoonPlayer.arrived[heroIndex] = true;
            if(CartoonPlayer.state == 0)
            {
                actor.facingDir = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex][0 + 3 * heroIndex];
            }
            else
            {
                actor.facingDir = GameCanvas.heroes[0].frameOffset;
            }

            actor.frame = 0;
            actor.status = 1;
        }
    }
	
	/**
	 * Prepares the pan and enters game state 12, where paintLetterbox draws and updateMove
	 * advances the camera.
	 */
	public static final void startMove(int focusX, int focusY, int moveMode, int holdFrames)
    {
        CartoonPlayer.setupMove(focusX, focusY, moveMode, holdFrames);
        GameCanvas.gameState = 12;
        GameCanvas.mainState = 4;
    }

	/**
	 * Computes the camera goal and step; focus (163, 218) gives targetX 43 and targetY 58. Resets
	 * stateTimer (letterbox height) and transitionCounter (hold timer) so each pan starts from
	 * zero.
	 */
	public static final void setupMove(int focusX, int focusY, int moveMode, int holdFrames)
    {
        CartoonPlayer.holdFrames = holdFrames;
        savedX = MapRenderer.camX;
        savedY = MapRenderer.camY;
        CartoonPlayer.targetX = focusX - 120;
        CartoonPlayer.targetY = focusY - 160;
        // Chooses the direction code that updateMove uses to detect passing the target on each
        // axis.
        if(MapRenderer.camX - CartoonPlayer.targetX < 0)
        {
            dirX = 3;
        }
        else
        {
            dirX = 2;
        }

        if(MapRenderer.camY - CartoonPlayer.targetY < 0)
        {
            dirY = 1;
        }
        else
        {
            dirY = 0;
        }

        // The step is 12 times a table value shifted right by 6; (angle + 10) % 40 reads the table
        // a quarter of a 40-step turn away for the y component.
        int angle = ResourceLoader.computeAngle(CartoonPlayer.targetX - savedX, CartoonPlayer.targetY - savedY);
        stepX = 12 * ResourceLoader.cosTable[angle] >> 6;
        stepY = 12 * ResourceLoader.cosTable[(angle + 10) % 40] >> 6;
        GameCanvas.stateTimer = 0;
        GameCanvas.transitionCounter = 0;
        phase = 0;
        CartoonPlayer.moveMode = moveMode;
    }
    
	/**
	 * Loads cast actors for every unplayed trigger-kind-1 cartoon on the current map whose step is
	 * absent or in state 1, because startCartoon does not load actors for that kind; the goal-type
	 * check of playTriggered is not applied here.
	 */
	public static final void loadTriggerActors()
    {
        for(int i = 0; i < cartoonTable.length; i++) {
            if(((MapRenderer.getMapId() == cartoonTable[i][0]) && (playedFlags[i] == -1)) && (cartoonTable[i][2] == 1) && ((cartoonTable[i][1] == -1) || (TaskFlow.stepStates[cartoonTable[i][1]] == 1))) {
                loadActors(i);
            }
        }
    }
	
	/**
	 * Puts the camera on the focus point of the first unplayed kind-0 cartoon on this map that has
	 * one; rows with focus -1 are passed over, so a later row can still set it. Focus 0 (234, 70)
	 * gives camX 114, camY -90.
	 */
	public static final void moveCameraToStart()
    {
        for(int i = 0; i < cartoonTable.length; i++) {
            if(((MapRenderer.getMapId() == cartoonTable[i][0]) && (playedFlags[i] == -1)) && (cartoonTable[i][2] == 0)) {
                short focus = cartoonTable[i][4];
                if(focus != -1) {
                    MapRenderer.camX = focusPoints[focus][0] - 120;
                    MapRenderer.camY = focusPoints[focus][1] - 160;
                    return;
                }
            }
        }
    }
	
	/**
	 * Starts the first unplayed kind-2 cartoon on this map whose battle's enemy id equals
	 * scriptedEnemyId. Row 13 ends with battle 0 (3 enemies, id 2); row 14 is kind 2 with battle
	 * 0, so it plays after that fight.
	 */
	public static final void playAfterBattle()
    {
        for(int i = 0; i < cartoonTable.length; i++) {
            if(((MapRenderer.getMapId() == cartoonTable[i][0]) && (playedFlags[i] == -1)) && (cartoonTable[i][2] == 2) && (battleSetups[cartoonTable[i][4]][1] == GameCanvas.scriptedEnemyId)) {
                startCartoon(i);
                return;
            }
        }
    }
	
	/**
	 * Marks every cartoon unplayed and drops the effects so all triggers can fire again.
	 */
	public static final void resetCartoons()
    {
        CartoonPlayer.cartoonIndex = 0;
        CartoonPlayer.actorEffects = null;
        for(int i = 0; i < CartoonPlayer.playedFlags.length; ++i) {
            CartoonPlayer.playedFlags[i] = -1;
        }

    }
	
	/**
	 * The resource holds three 2D short tables read by ResourceLoader.readShortArray2D, then a
	 * byte cartoon count, then per cartoon a short frame count, and per frame a short length and
	 * that many shorts. Any exception is printed and stops parsing, leaving later fields as they
	 * were.
	 */
	public static final void loadScript() {
	        try {
	            InputStream resource = "".getClass().getResourceAsStream("/res/data/script");
	            byte[] data = new byte[resource.available()];
	            resource.read(data);
	            resource.close();
	            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	            DataInputStream inStream = new DataInputStream(byteStream);
	            CartoonPlayer.castLists = ResourceLoader.readShortArray2D(inStream);
	            CartoonPlayer.heroStarts = ResourceLoader.readShortArray2D(inStream);
	            CartoonPlayer.npcStarts = ResourceLoader.readShortArray2D(inStream);
	            CartoonPlayer.frameCommands = new short[inStream.readByte()][][];
	            for(int cartoon = 0; cartoon < CartoonPlayer.frameCommands.length; ++cartoon) {
	                CartoonPlayer.frameCommands[cartoon] = new short[inStream.readShort()][];
	                for(int frame = 0; frame < CartoonPlayer.frameCommands[cartoon].length; ++frame) {
	                    CartoonPlayer.frameCommands[cartoon][frame] = new short[inStream.readShort()];
	                    for(int index = 0; index < CartoonPlayer.frameCommands[cartoon][frame].length; ++index) {
	                        CartoonPlayer.frameCommands[cartoon][frame][index] = inStream.readShort();
	                    }
	                }
	            }
	
	            inStream.close();
	            byteStream.close();
	            System.gc();
	        }
	        catch(Exception e) {
	            System.out.println("readScript()\u65b9\u6cd5 Error: " + e);
	        }
	    }
	
	public static final void loadActors(int cartoonId) {
	        try {
	            // Each cast entry is three shorts, (kind, sprite type, sprite id), as described on
	            // castLists.
	            CartoonPlayer.actorCount = CartoonPlayer.castLists[cartoonId].length / 3;
	            byte heroIndex = 0;
	            int actorIndex = 0;
	            while(actorIndex < CartoonPlayer.actorCount) {
	                short[] entry = new short[3];
	                for(int k = 0; k < 3; ++k) {
	                    entry[k] = CartoonPlayer.castLists[cartoonId][k + actorIndex * 3];
	                }

	                // Kind 0 entries assign sprite ids to heroes in order, so the first hero entry
	                // goes to heroes[0], the next to heroes[1].
	                if(entry[0] == 0) {
	                    GameCanvas.heroes[heroIndex].spriteId = entry[2];
	                    ++heroIndex;
	                }

	                // The sprite type is loaded for every entry, hero or NPC.
	                Mover.loadSprite(entry[1]);
	                if(entry[0] == 1) {
	                    short[] start = new short[3];
	                    int k = 0;
	                    while(k < 3) {
	                        // actorIndex - heroIndex counts only the NPC entries before this one:
	                        // in a cast of hero, NPC, hero, NPC the second NPC has actorIndex 3
	                        // and heroIndex 2, so it reads the second triple.
	                        start[k] = CartoonPlayer.npcStarts[cartoonId][k + (actorIndex - heroIndex) * 3];
	                        ++k;
	                    }

	                    // With no free group-0 slot the NPC is skipped without an error.
	                    int slot = GameCanvas.findFreeNpc(0);
	                    if(slot != -1) {
	                        GameCanvas.npcs[0][slot].initFromPath(entry, start);
	                    }
	                }

	                ++actorIndex;
	            }

	            System.gc();
	        }
	        catch(Exception e) {
	            System.out.println(" load cartoon actor er : " + e);
	        }
	    }

	/**
	 * Kills every group-0 NPC whose type equals an NPC cast entry's sprite type, including ones
	 * not spawned by this cartoon, then clears effects, speed and freeze counters and stateTimer.
	 * It reads cartoonIndex, so it must run before another cartoon starts.
	 */
	public static final void releaseCartoon()
    {
        int i = 0;
        while(i < CartoonPlayer.actorCount)
        {
            short[] entry = new short[3];
            int k = 0;
            while(k < 3)
            {
                entry[k] = CartoonPlayer.castLists[CartoonPlayer.cartoonIndex][k + i * 3];
                ++k;
            }

            if(entry[0] == 1)
            {
                // A null npcs array returns at once and skips the resets after the loop.
                if(GameCanvas.npcs == null)
                {
                    return;
                }

                int n = 0;
                while(n < GameCanvas.npcs[0].length)
                {
                    if(GameCanvas.npcs[0][n].type == entry[1])
                    {
                        GameCanvas.npcs[0][n].alive = false;
                    }

                    ++n;
                }
            }

            ++i;
        }

        CartoonPlayer.actorEffects = null;
        GameCanvas.speedBoostLeft = 0;
        GameCanvas.speedBoostTimer = 0;
        GameCanvas.freezeFlag = 0;
        GameCanvas.freezeCount = 0;
        GameCanvas.stateTimer = 0;
        System.gc();
    }
    
	// phase 0 scrolls the camera, 1 holds it, 2 closes the letterbox and returns
	public static final void updateMove()
    {
        // Phase 0 moves one step, clamps any axis that reached or passed its target, and leaves
        // for phase 1 when the camera did not move this tick or sits exactly on the target.
        if(phase == 0)
        {
            prevX = MapRenderer.camX;
            prevY = MapRenderer.camY;
            MapRenderer.moveCamera(stepX, stepY);
            if(dirX == 3)
            {
                if(MapRenderer.camX >= CartoonPlayer.targetX)
                {
                    MapRenderer.camX = CartoonPlayer.targetX;
                    stepX = 0;
                }
            }
            else if(MapRenderer.camX <= CartoonPlayer.targetX)
            {
                MapRenderer.camX = CartoonPlayer.targetX;
                stepX = 0;
            }

            if(dirY == 1)
            {
                if(MapRenderer.camY >= CartoonPlayer.targetY)
                {
                    MapRenderer.camY = CartoonPlayer.targetY;
                    stepY = 0;
                }
            }
            else if(MapRenderer.camY <= CartoonPlayer.targetY)
            {
                MapRenderer.camY = CartoonPlayer.targetY;
                stepY = 0;
            }

            if(prevX == MapRenderer.camX && prevY == MapRenderer.camY || (CartoonPlayer.targetX == MapRenderer.camX && CartoonPlayer.targetY == MapRenderer.camY))
            {
                phase = 1;
                GameCanvas.transitionCounter = 0;
                return;
            }
        }
        else
        {
            if(phase == 1) {
                // Holds until transitionCounter, advanced elsewhere, exceeds holdFrames;
                // holdFrames 0 leaves as soon as it passes 0.
                if(GameCanvas.transitionCounter <= holdFrames) {
                    return;
                }

                phase = 2;
                GameCanvas.transitionCounter = 0;
                return;
            }

            if(phase != 2)
            {
                return;
            }

            // Mode 0 grows the bars by 3 per call from 0 to 162, the first value at or above 160,
            // then restores the saved camera, rebuilds the view and returns to game state 10.
            if(moveMode == 0) {
                if(GameCanvas.stateTimer >= 120 + 40)
                {
                    MapRenderer.camX = savedX;
                    MapRenderer.camY = savedY;
                    MapRenderer.initView();
                    GameCanvas.gameState = 10;
                    GameCanvas.mainState = 4;
                    CartoonPlayer.prevX = 0;
                    CartoonPlayer.prevY = 0;
                    return;
                }
                else{
                	GameCanvas.stateTimer += 3;
                }
            }
            else
            {
                // Other modes return to game state 10 at once, leaving the camera at the focus.
                GameCanvas.gameState = 10;
                GameCanvas.mainState = 4;
                prevX = 0;
                prevY = 0;
                return;
            }
        }
    }
	
	/**
	 * Marks the cartoon played first, so it does not fire again even if loading fails; step
	 * records how far it got for the error message. Trigger kinds 0 and 2 place heroes directly
	 * and begin in state 1, others begin in state 0 so heroes walk to their spots.
	 */
	public static final void startCartoon(int cartoonId)
    {
        CartoonPlayer.playing = true;
        int step = 0;
        try {
        	System.out.println("动画ID =====>>>>>> " + cartoonId);
        	
            GameCanvas.standHeroes();
            CartoonPlayer.playedFlags[cartoonId] = 1;
            if(CartoonPlayer.cartoonTable[cartoonId][2] == 0 || CartoonPlayer.cartoonTable[cartoonId][2] == 2) {
            	
                // These cartoon ids change party size before heroes are placed and before
                // initCartoon sizes arrived by partySize.
                if(cartoonId == 11) {
                    GameCanvas.setPartySize(2);
                }

                if(cartoonId == 13) {
                    GameCanvas.setPartySize(3);
                }

                if(cartoonId == 19)
                {
                    GameCanvas.introPlayed = true;
                }

                int index = 0;
                while(index < GameCanvas.partySize)
                {
                    GameCanvas.heroes[index].x = CartoonPlayer.heroStarts[cartoonId][index * 3 + 1];
                    GameCanvas.heroes[index].y = CartoonPlayer.heroStarts[cartoonId][index * 3 + 2];
                    GameCanvas.heroes[index].facingDir = CartoonPlayer.heroStarts[cartoonId][index * 3 + 0];
                    GameCanvas.heroes[index].frameOffset = CartoonPlayer.heroStarts[cartoonId][index * 3 + 0];
                    ++index;
                }

                CartoonPlayer.state = 1;
            }
            else
            {
                CartoonPlayer.state = 0;
            }
            step = 1;
            CartoonPlayer.initCartoon(cartoonId);
            step = 2;
            // Kind 1 casts come from loadTriggerActors; kind 4 casts are not loaded here.
            if(CartoonPlayer.cartoonTable[cartoonId][2] == 0 || CartoonPlayer.cartoonTable[cartoonId][2] == 2 || CartoonPlayer.cartoonTable[cartoonId][2] == 3)
            {
                CartoonPlayer.loadActors(cartoonId);
                if(ResourceLoader.battleImages[9] == null)
                {
                	ResourceLoader.battleImages[9] = ResourceLoader.loadResImage(1, "fightMenu9");
                }
            }
            step = 3;
            MapRenderer.setMapId(CartoonPlayer.cartoonTable[cartoonId][0]);
            step = 4;
            GameCanvas.setGameState((byte)10);
            step = 5;
            // [0][2] is the action of the first command in frame 0; action 9 sets rewardPending
            // before any command runs.
            if(CartoonPlayer.frameCommands[cartoonId][0][2] == 9)
            {
                GameCanvas.rewardPending = true;
            }
        }
        catch(Exception e) {
            System.out.println("startCartoon error = " + e + " bug == " + step);
        }

        step = 6;
    }
    
	/**
	 * Sets the current cartoon and rewinds to frame 0, aims each hero at its start spot, and
	 * allocates arrived and one Effect per cast entry; waitFrames is left as it is.
	 */
	private static void initCartoon(int cartoonId)
    {
        CartoonPlayer.cartoonIndex = cartoonId;
        frameIndex = 0;
        int i = 0;
        while(i < GameCanvas.partySize)
        {
            GameCanvas.heroes[i].targetX = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex][i * 3 + 1];
            GameCanvas.heroes[i].targetY = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex][i * 3 + 2];
            ++i;
        }

        CartoonPlayer.arrived = new boolean[GameCanvas.partySize];
        CartoonPlayer.actorCount = CartoonPlayer.castLists[cartoonId].length / 3;
        CartoonPlayer.actorEffects = new Effect[CartoonPlayer.actorCount];
        i = 0;
        while(i < CartoonPlayer.actorCount)
        {
            CartoonPlayer.actorEffects[i] = new Effect();
            ++i;
        }

        i = 0;
        while(i < CartoonPlayer.arrived.length)
        {
            CartoonPlayer.arrived[i] = false;
            ++i;
        }
    }
	
	// state 0 walks heroes to their start spots, 1 runs frame commands, 2 gathers heroes at the leader
	public static final void updateCartoon()
    {
        int i;
        try {
            switch(state) {
                // Re-aims every hero each tick; state becomes 1 once the count of arrived flags
                // equals partySize.
                case 0: {
                    for(i = 0; i < GameCanvas.partySize; ++i) {
                        moveActorTowards(GameCanvas.heroes[i], CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex][1 + 3 * i], CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex][2 + 3 * i], i);
                    }

                    int arrivedCount = 0;
                    i = 0;
                    while(i < CartoonPlayer.arrived.length) {
                        if(CartoonPlayer.arrived[i]) {
                            ++arrivedCount;
                        }

                        if(arrivedCount == GameCanvas.partySize) {
                            CartoonPlayer.state = 1;
                        }

                        ++i;
                    }

                    return;
                }
                // Gathers every hero at heroes[0]'s current position, which heroes[0] already
                // holds, and finishes once all have arrived.
                case 2: {
                    for(i = 0; i < GameCanvas.partySize; ++i)
                    {
                        moveActorTowards(GameCanvas.heroes[i], GameCanvas.heroes[0].x, GameCanvas.heroes[0].y, i);
                    }

                    int arrivedCount = 0;
                    i = 0;
                    while(i < CartoonPlayer.arrived.length)
                    {
                        if(CartoonPlayer.arrived[i])
                        {
                            ++arrivedCount;
                        }

                        if(arrivedCount == GameCanvas.partySize)
                        {
                            CartoonPlayer.finishCartoon();
                            break;
                        }

                        ++i;
                    }

                    return;
                }
                case 1: {
                    // With waitFrames 5, five calls only count down and the sixth runs the next
                    // frame.
                    if(CartoonPlayer.waitFrames > 0) {
                        --CartoonPlayer.waitFrames;
                    }
                    else {
                        if(CartoonPlayer.frameIndex < CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex].length) {
                            i = 0;
                            // A frame's length divided by 4 is its command count: 12 shorts give 3
                            // commands.
                            while(i < CartoonPlayer.frameCommands[CartoonPlayer.cartoonIndex][CartoonPlayer.frameIndex].length >> 2) {
                                CartoonPlayer.executeCommand(i);
                                ++i;
                            }

                            ++CartoonPlayer.frameIndex;
                            return;
                        }

                        // After the last frame, end actions 1, 2 and 6 finish at once and every
                        // other end action gathers the party in state 2 first; arrived is cleared
                        // for that gather.
                        if(CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][3] != 2 && CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][3] != 1 && CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][3] != 6) {
                            CartoonPlayer.state = 2;
                        }
                        else {
                            CartoonPlayer.finishCartoon();
                        }

                        i = 0;
                        while(i < CartoonPlayer.arrived.length) {
                            CartoonPlayer.arrived[i] = false;
                            ++i;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            System.out.println("\u52a8\u753b\u66f4\u65b0\u9519\u8bef state = " + CartoonPlayer.state + " " + e);
        }
    }
	
	/**
	 * Ends the cartoon and applies end action column 3: 0 and unknown values set game state 0, 1
	 * starts a battle, 2 changes map, 3 and 5 set game states 2 and 4, 4 does nothing, 6 sets
	 * menuPhase 2 and changeState(9).
	 */
	private static void finishCartoon()
    {
        CartoonPlayer.playing = false;
        CartoonPlayer.state = 2;
        switch(CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][3])
        {
            case 0:
            {
                GameCanvas.gameState = 0;
                break;
            }
            case 1:
            {
                // Column 5 picks the battle; its enemy id is what playAfterBattle matches later.
                short battleIndex = CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][5];
                GameCanvas.scriptedEnemyCount = CartoonPlayer.battleSetups[battleIndex][0];
                GameCanvas.scriptedEnemyId = CartoonPlayer.battleSetups[battleIndex][1];
                GameCanvas.changeState(5);
                break;
            }
            case 2: {
            	// Heroes are placed from the next cartoon's start row: row 16 ends with
            	// sceneIds[1], map 10, and row 17 is a map 10 cartoon.
            	MapRenderer.setMapId(CartoonPlayer.sceneIds[CartoonPlayer.cartoonTable[CartoonPlayer.cartoonIndex][5]]);
                int i = 0;
                while(i < GameCanvas.partySize) {
                    GameCanvas.heroes[i].x = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex + 1][i * 3 + 1];
                    GameCanvas.heroes[i].y = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex + 1][i * 3 + 2];
                    GameCanvas.heroes[i].frameOffset = CartoonPlayer.heroStarts[CartoonPlayer.cartoonIndex + 1][i * 3 + 0];
                    ++i;
                }

                GameCanvas.heroes[0].setState((byte)1);
                Player2.resetTrail();
                GameCanvas.changeState(4);
                // Maps 3 to 62 enter game state 1 and all others state 0.
                if(MapRenderer.getMapId() >= 3 && MapRenderer.getMapId() < 63) {
                    GameCanvas.setGameState((byte)1);
                }
                else {
                    GameCanvas.setGameState((byte)0);
                }

                break;
            }
            case 3: {
                GameCanvas.setGameState((byte)2);
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                GameCanvas.setGameState((byte)4);
                break;
            }
            case 6: {
                GameCanvas.menuPhase = 2;
                GameCanvas.changeState(9);
                break;
            }
            default: {
                GameCanvas.gameState = 0;
                break;
            }
        }
        // The last table row returns here, skipping the cleanup and task update below.
        if(CartoonPlayer.cartoonIndex == cartoonTable.length - 1) return;
        // Hides heroes[0], centres the camera on it, releases the cast and resets the trail before
        // TaskFlow.update runs.
        GameCanvas.heroes[0].hidden = true;
        MapRenderer.centerCamera(GameCanvas.heroes[0].x, GameCanvas.heroes[0].y);
        CartoonPlayer.releaseCartoon();
        Player2.resetTrail();
        // Cartoon 45 marks the current task step done before the update, and cartoon 31 shows the
        // step dialog after it.
        if(CartoonPlayer.cartoonIndex == 45)
        {
            TaskFlow.setStepDone(true);
        }

        TaskFlow.update();
        if(CartoonPlayer.cartoonIndex == 31)
        {
            TaskFlow.showStepDialog();
        }
    }
    
    static
    {
        // Every flag starts at -1, the same values resetCartoons restores.
        CartoonPlayer.playedFlags = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        // Example row 10 (1, 3, 1, 2, 1, 0): map 1, task step 3, rectangle trigger on
        // triggerRects[1] = (193, 0, 283, 141), end action 2 to sceneIds[0] = map 2 with heroes
        // placed from row 11.
        CartoonPlayer.cartoonTable = new short[][] {
            new short[]{ 1, -1, 0, 0, 0, -1 },
            new short[]{ 2, 0, 3, 0, 0, -1 },
            new short[]{ 2, -1, 4, 0, 2, -1 },
            new short[]{ 2, 1, 3, 0, 1, -1 },
            new short[]{ 2, -1, 0, 0, -1, -1 },
            new short[]{ 2, 0, 3, 0, 2, -1 },
            new short[]{ 2, 1, 4, 0, 2, -1 },
            new short[]{ 2, 2, 1, 0, 0, -1 },
            new short[]{ 2, 2, 3, 0, 3, -1 },
            new short[]{ 34, 3, 3, 0, 4, -1 },
            new short[]{ 1, 3, 1, 2, 1, 0 },
            new short[]{ 2, 4, 0, 0, -1, -1 },
            new short[]{ 4, -1, 0, 0, 1, -1 },
            new short[]{ 5, -1, 0, 1, 2, 0 },
            new short[]{ 5, -1, 2, 0, 0, -1 },
            new short[]{ 9, -1, 1, 1, 2, 1 },
            new short[]{ 9, -1, 2, 2, 1, 1 },
            new short[]{ 10, -1, 0, 0, -1, -1 },
            new short[]{ 10, -1, 1, 0, 3, -1 },
            new short[]{ 32, -1, 0, 1, -1, 2 },
            new short[]{ 32, -1, 2, 6, 2, -1 },
            new short[]{ 10, 7, 3, 0, 5, -1 },
            new short[]{ 13, 8, 3, 0, 6, -1 },
            new short[]{ 10, 8, 1, 0, 3, -1 },
            new short[]{ 13, 9, 1, 1, 4, 3 },
            new short[]{ 13, -1, 2, 0, 3, -1 },
            new short[]{ 14, -1, 0, 0, -1, -1 },
            new short[]{ 14, 10, 3, 0, 7, -1 },
            new short[]{ 14, 10, 1, 0, 5, -1 },
            new short[]{ 18, -1, 0, 0, -1, -1 },
            new short[]{ 18, -1, 1, 1, 6, 4 },
            new short[]{ 18, -1, 2, 0, 4, -1 },
            new short[]{ 19, -1, 0, 0, -1, -1 },
            new short[]{ 19, -1, 1, 0, 7, -1 },
            new short[]{ 19, 13, 3, 0, 8, -1 },
            new short[]{ 20, -1, 0, 0, -1, -1 },
            new short[]{ 22, -1, 0, 2, 3, 2 },
            new short[]{ 25, -1, 0, 0, -1, -1 },
            new short[]{ 23, 13, 3, 0, 9, -1 },
            new short[]{ 19, 14, 3, 0, 8, -1 },
            new short[]{ 22, 14, 0, 1, -1, 5 },
            new short[]{ 22, -1, 2, 0, 5, -1 },
            new short[]{ 26, 15, 3, 0, 10, -1 },
            new short[]{ 26, -1, 1, 0, 8, -1 },
            new short[]{ 28, -1, 1, 1, 9, 6 },
            new short[]{ 28, -1, 2, 0, 6, -1 },
            new short[]{ 26, 16, 1, 0, 8, -1 },
            new short[]{ 28, 16, 3, 0, 11, -1 },
            new short[]{ 29, -1, 1, 1, 10, 7 },
            new short[]{ 29, -1, 2, 2, 7, 3 },
            new short[]{ 30, -1, 0, 0, -1, -1 },
            new short[]{ 32, 18, 0, 1, -1, 2 },
            new short[]{ 32, 18, 2, 5, 2, -1 }
        };
        // Row 0 (3, 2) means three enemies of id 2, used by row 13's battle and matched by row 14.
        CartoonPlayer.battleSetups = new byte[][] { new byte[]{ 3, 2 }, new byte[]{ 3, 9 }, new byte[]{ 1, 13 }, new byte[]{ 1, 10 }, new byte[]{ 1, 11 }, new byte[]{ 1, 12 }, new byte[]{ 1, 14 }, new byte[]{ 1, 15 } };
        CartoonPlayer.sceneIds = new byte[]{ 2, 10, 25, 30 };
        CartoonPlayer.focusPoints = new short[][] { new short[]{ 234, 70 }, new short[]{ 39, 190 }, new short[]{ 174, 199 }, new short[]{ 158, 118 } };
        CartoonPlayer.triggerRects = new short[][] { new short[]{ 314, 390, 400, 460 }, new short[]{ 193, 0, 283, 141 }, new short[]{ 0, 300, 336, 369 }, new short[]{ 252, 300, 370, 368 }, new short[]{ 0, 0, 300, 300 }, new short[]{ 130, 112, 358, 156 }, new short[]{ 0, 0, 225, 160 }, new short[]{ 0, 0, 400, 330 }, new short[]{ 320, 210, 430, 270 }, new short[]{ 0, 260, 564, 300 }, new short[]{ 64, 0, 320, 80 } };
        CartoonPlayer.doorIds = new short[][] { new short[]{ 6 }, new short[]{ 6 }, new short[]{ 2 }, new short[]{ 6 }, new short[]{ 71 }, new short[]{ 18 }, new short[]{ 26 }, new short[]{ 33 }, new short[]{ 55 }, new short[]{ 47 }, new short[]{ 57 }, new short[]{ 62 } };
        CartoonPlayer.storyPages = new int[][] { new int[]{ 8, 6 } };
        // Row 0 limits the camera range to (0, 6, 0, 20); row 1 uses -1 for both maxima.
        CartoonPlayer.cameraRanges = new byte[][]{ new byte[]{ 0, 6, 0, 20 }, new byte[]{ 2, 2, -1, -1} };
        // Row 6 (163, 218, 0, 10) pans to camera (43, 58), holds more than 10 ticks and, with mode
        // 0, restores the camera afterwards.
        CartoonPlayer.cameraSpots = new short[][] { new short[]{ 0, 0, 1, 0 }, new short[]{ 259, 139, 1, 0 }, new short[]{ 117, 454, 1, 0 }, new short[]{ 309, 193, 1, 0 }, new short[]{ 344, 390, 1, 0 }, new short[]{ 74, 250, 1, 0 }, new short[]{ 163, 218, 0, 10 }, new short[]{ 183, 105, 1, 10 }, new short[]{ 39, 190, 1, 0 }, new short[]{ 249, 129, 1, 0 }, new short[]{ 174, 199, 1, 0 }, new short[]{ 154, 199, 1, 0 }, new short[]{ 237, 465, 1, 0 }, new short[]{ 174, 300, 1, 0 }, new short[]{ 174, 364, 1, 0 }, new short[]{ 174, 465, 1, 0 }, new short[]{ 194, 485, 1, 0 }, new short[]{ 291, 157, 1, 10 }, new short[]{ 67, 409, 0, 0 }, new short[]{ 9, 349, 1, 10 }, new short[]{ 160, 49, 1, 10 }, new short[]{ 309, 348, 1, 10 }, new short[]{ 158, 585, 1, 0 }, new short[]{ 158, 80, 0, 0 }, new short[]{ 134, 228, 1, 5 }, new short[]{ 62, 64, 1, 5 }, new short[]{ 90, 228, 1, 5 }, new short[]{ 62, 64, 0, 0 }, new short[]{ 158, 80, 1, 5 }, new short[]{ 520, 448, 1, 10 }, new short[]{ 119, 320, 1, 10 }, new short[]{ 310, 192, 1, 10 }, new short[]{ 568, 64, 1, 10 }, new short[]{ 70, 64, 1, 10 }, new short[]{ 70, 480, 1, 10 }, new short[]{ 214, 240, 1, 10 }, new short[]{ 24, 240, 1, 10 }, new short[]{ 120, 230, 1, 10 } };
        CartoonPlayer.coinRewards = new short[][] { new short[]{ 1000 }, new short[]{ 500 }, new short[]{ 300 }, new short[]{ 500 }, new short[]{ 1000} };
        CartoonPlayer.expRewards = new short[][]{ new short[]{ 1, 1000 }, new short[]{ 2, 500 }, new short[]{ 3, 300 }, new short[]{ 1, 500 }, new short[]{ 1, 1000 } };
        // Row 4 registers item 100, type 13, level 3 ten times.
        CartoonPlayer.itemRewards = new short[][] { new short[]{ 11, 21, 0, 1 }, new short[]{ 35, 11, 0, 1 }, new short[]{ 124, 15, 0, 1 }, new short[]{ 80, 14, 0, 10 }, new short[]{ 100, 13, 3, 10 } };
        CartoonPlayer.effectTable = new short[][] { new short[]{ 31, 90, 270 } };
        CartoonPlayer.balloonStates = new byte[][] { new byte[]{ 1 }, new byte[]{ 2 }, new byte[]{ 3 }, new byte[]{ 4 }, new byte[]{ 5 }, new byte[]{ 6 }, new byte[]{ 7 } };
        CartoonPlayer.facingTable = new short[][] { new short[]{ 0 }, new short[]{ 1 }, new short[]{ 2 }, new short[]{ 3 } };
        // Row 0 (3, 6, 0, 234, 100): facing 3, the code moveActorTowards uses for moving toward
        // larger x, velocity (6, 0) and target (234, 100).
        CartoonPlayer.walkTable = new short[][] { new short[]{ 3, 6, 0, 234, 100 }, new short[]{ 0, 0, -6, 234, 115 }, new short[]{ 1, 0, 4, 364, 479 }, new short[]{ 2, -4, 0, 133, 479 }, new short[]{ 3, 6, 0, 364, 479 }, new short[]{ 0, 0, -6, 364, 450 }, new short[]{ 3, 4, 0, 333, 238 }, new short[]{ 0, 0, 0, 154, 159 }, new short[]{ 1, 0, 0, 194, 159 }, new short[]{ 2, 0, 0, 154, 219 }, new short[]{ 3, 0, 0, 194, 219 }, new short[]{ 0, 0, 0, 174, 149 }, new short[]{ 1, 0, 0, 174, 229 }, new short[]{ 2, 0, 0, 134, 189 }, new short[]{ 3, 0, 0, 214, 189 }, new short[]{ 2, -6, 0, 154, 199 }, new short[]{ 1, 0, 6, 154, 199 }, new short[]{ 2, -6, 0, 194, 199 }, new short[]{ 1, 0, 6, 194, 199 }, new short[]{ 1, 0, 0, 174, 199 }, new short[]{ 1, 0, 5, 174, 400 }, new short[]{ 1, 0, 5, 154, 400 }, new short[]{ 1, 0, 5, 194, 400 }, new short[]{ 1, 0, 5, 174, 465 }, new short[]{ 1, 0, 5, 154, 485 }, new short[]{ 1, 0, 5, 194, 445 }, new short[]{ 3, 5, 0, 194, 485 }, new short[]{ 0, 0, -4, 120, 190 }, new short[]{ 1, 0, 0, 120, 180 }, new short[]{ 0, 0, 0, 120, 220 }, new short[]{ 0, 0, 0, 364, 450 }, new short[]{ 3, 5, 0, 217, 465 }, new short[]{ 1, 0, 6, 60, 800 }, new short[]{ 1, 0, 0, 224, 240 }, new short[]{ 0, 0, 0, 291, 157 }, new short[]{ 0, 0, 0, 271, 157 }, new short[]{ 0, 0, 0, 311, 157 }, new short[]{ 0, 0, 0, 105, 108 }, new short[]{ 0, 0, 0, 85, 108 }, new short[]{ 0, 0, 0, 125, 108 }, new short[]{ 0, 0, 0, 105, 64 }, new short[]{ 1, 0, 0, 148, 158 }, new short[]{ 1, 0, 0, 168, 158 }, new short[]{ 1, 0, 0, 148, 118 }, new short[]{ 1, 0, 0, 168, 118 }, new short[]{ 1, 0, 4, 168, 333 }, new short[]{ 2, -4, 0, 90, 228 }, new short[]{ 0, 0, -6, 90, 110 }, new short[]{ 2, -5, 0, 63, 110 }, new short[]{ 1, 0, 0, 63, 110 }, new short[]{ 0, 0, 0, 53, 140 }, new short[]{ 0, 0, 0, 73, 140 }, new short[]{ 1, 0, 5, 198, 118 }, new short[]{ 0, 0, -5, 158, 118 }, new short[]{ 0, 0, -5, 138, 118 }, new short[]{ 0, 0, -5, 178, 118 }, new short[]{ 3, 5, 0, 178, 108 }, new short[]{ 3, 5, 0, 178, 128 }, new short[]{ 1, 0, 0, 350, 245 }, new short[]{ 1, 0, 0, 240, 60 }, new short[]{ 2, -4, 0, 24, 149 }, new short[]{ 3, 4, 0, 102, 149 }, new short[]{ 2, -5, 0, 40, 480 }, new short[]{ 3, 5, 0, 50, 480 }, new short[]{ 0, 0, -8, 120, 230 }, new short[]{ 0, 0, -4, 100, 230 }, new short[]{ 0, 0, -4, 140, 230 }, new short[]{ 1, 0, 0, 120, 98 }, new short[]{ 1, 0, 4, 100, 260 }, new short[]{ 1, 0, 6, 100, 360 } };
        // Row 2 has mode 1, so command 12 calls flashScreen with columns 1 and 3 only.
        CartoonPlayer.flashParams = new int[][]{ new int[]{ 0, 0xFF0000, 0, 3 }, new int[]{ 0, 0, 0xFFFFFF, 4 }, new int[]{ 1, 0xFFFFFF, -1, 3 } };
    }
}
