import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
implements Runnable, PlayerListener {

    private static byte[][] frameData;
    private static byte[] rawData;
    // PNG signature followed by the start of an IHDR chunk
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
            8, 3, 0, 0, 0};
    private static byte stateByte;
    private static short[] bestList;
    private static short[] valueTable;
    public static int animTick;
    private static boolean paused = false;
    public static int animTable[][];
    public static short blockTypes[];
    public static byte mapWidth;
    // highest valid board coordinate on both axes
    public static byte boardMax;
    public static int offsetX, offsetY;
    public static short blockedCells[] = null;
    private static byte keyBuffer[] = new byte[21];
    public static boolean deviceActive = false;
    private static short[][] glyphCache;
    private static short blockIds[];
    private static short posPerY[];
    private static boolean needsRedraw;

    public static GameCanvas instance;
    private static Display display;
    private static long lastTick;
    public static boolean fastMode = false;
    public static Random random;
    public static boolean optionEnabled = false;
    private static byte[] activeFlags = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static byte[] cellTypes;
    private static byte[] cellX;
    private static byte[] cellY;
    // per-cell flag bits: 1 active, 2 shooter, 4 shot queued, 0x20 in effect area, 0x40 excluded
    private static byte[] cellState;
    private static byte[] cellHealth;
    private static byte[][] unitStats;
    public static int globalCounter;
    private static Image background;
    private static Image bigIcon;
    private static boolean boardLocked;
    private static boolean buildingsOn;
    private static boolean groundLocked;
    private static boolean bannerHidden;
    private static boolean flagN;
    private static boolean flagO;
    public static byte[][][] levelMaps;
    public static boolean walkable[][];
    public static byte pixelData[];
    private static int shieldBoost;
    private static int colCount;
    private static int barX;
    private static int barY;
    private static int mpBase;
    private static int defense;
    private static int itemsPerPage;
    private static int gameMode;
    private static int bombsTotal;
    private static int lifeCount;
    private static int killCount;
    private static int gemCount;
    private static int coinCount;
    private static int hint;
    private static int hintExtra;
    private static int ammoLeft;
    private static int baseY;
    private static int baseBonus;
    private static int activeEffects;
    private static int lastAttackA;
    private static int lastAttackB;
    private static boolean canPlace;
    private static boolean bonusActive;

    /* -- unit fx data -- */
    private static int activeSlots;
    private static Sprite[] unitAnims;
    private static int[] unitIdSlots;
    private static Sprite[] fxAnims;
    private static byte[] fxTimers;
    private static byte spawnTimer;

    /* --- enemy data -- */
    private static int liveEnemyCount;
    private static Sprite[] shotAnims;
    private static int[] shotIndexes;
    private static byte[] shotTimers;
    private static byte shotTimer;
    private static int shotsLeft;

    /* -- move data -- */
    private static Sprite moveAnim;
    private static byte[] lastCells;
    private static byte moveTimer;
    private static Sprite moveFxAnim;
    private static byte hintLevel;

    /* -- popup data -- */
    private static Sprite popupAnim;
    private static int popupX;
    private static int popupY;
    private static short[] popupFrame;
    public static byte popupTimer;
    private static int[] popupSlots;
    private static int popupCount;
    public static boolean popupSoundPlayed;

    /* -- menu data -- */
    public static byte menuState;
    public static byte menuTarget;
    private static int menuCountdown;
    private static int menuItems[];
    private static int menuCount;

    /**
     * This must run before any unit slot method. A slot holding -1 in unitIdSlots is free.
     */
    private static final void initUnitSlots() {
        byte initLength = 2; // constant used for initializing animations

        // reset counters
        activeSlots = 0;

        // recreate arrays
        unitAnims = null;
        unitAnims = new Sprite[10];
        unitIdSlots = null;
        unitIdSlots = new int[10];
        fxAnims = null;
        fxAnims = new Sprite[10];
        fxTimers = null;
        fxTimers = new byte[10];

        for ( int i = 0; i < 10; ++i ) {
            unitAnims[ i ] = Sprite.create(
                    initLength, null, null );
            unitIdSlots[ i ] = -1;
            fxAnims[ i ] = Sprite.create( initLength, null, null );
            fxTimers[ i ] = 0;
        }

        spawnTimer = 0;
    }

    /**
     * This drops the slot arrays. initUnitSlots must run again before paintUnitSlots or
     * animateUnits, which use the arrays without checking.
     */
    private static final void clearUnitSlots() {
    	activeSlots = 0;
        unitAnims = null;
        unitIdSlots = null;
        fxAnims = null;
        fxTimers = null;
        spawnTimer = 0;
    }

    private static final boolean spawnUnit(int index) {
        // All 10 slots are busy.
        if (activeSlots == 10) {
            return false;
        }

        // A unit can spawn only if it has a type, is not already active, is not in an effect area,
        // has no queued shot, is not excluded, and its stats allow it (entry 10 non-zero).
        if (!(
        		cellTypes[index] != 0
            && (cellState[index] & 1) == 0
            && (cellState[index] & 0x20) == 0
            && (cellState[index] & 4) == 0
            && (cellState[index] & 0x40) == 0
            && unitStats[cellTypes[index]][10] != 0
            )
        ) {
        	return false;
        }

        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] == -1 ) {
                cellState[ index ] |= 1;
                unitIdSlots[ i ] = index;
                switch ( unitStats[ cellTypes[ index ] ] [ 0 ] ) {
                    case 0:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 1:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 2:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 3:
                    unitAnims[ i ].setSequence(19);
                    break;
                    default:
                }

                unitAnims[ i ].nextFrame();
                // The first unit of a wave arms spawnTimer, so the next updateUnits plays the
                // sound and resets the mode once for the whole wave.
                if ( activeSlots == 0 ) {
                    spawnTimer = 1;
                }
                ++activeSlots;
                return true;
            }
        }

        return false;
    }

    private static final void animateUnits() {
        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] != -1 ) {
                switch ( unitStats[ cellTypes[ unitIdSlots[ i ] ] ] [ 0 ] ) {
                    case 0:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 1:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 2:
                    unitAnims[ i ].setSequence(6);
                    break;
                    case 3:
                    unitAnims[ i ].setSequence(19);
                    break;
                    default:

                }
                unitAnims[ i ].nextFrame();
                if ( fxTimers[ i ] > 0 ) {
                    fxAnims[ i ].setSequence(9);
                    fxAnims[ i ].nextFrame();
                }
            }
        }
    }

	private static final void markUnitDying(int x, int y) {
		// Each unit marked here costs one free flag. Nothing happens once baseBonus is used up.
		if( baseBonus <= 0 ) {
			return;
		}
		int found = -1;
		for ( int i = 0; i < cellTypes.length; ++i ) {
			// The first living unit on this cell is taken.
			if( cellX[ i ] == x && cellY[ i ] == y && cellHealth[i] > 0 ) {
				found = i;
				break;
			}
		}
		if( found == -1 ) {
			return;
		}

		// can damage only active units
		if( ( cellState[ found ] & 1 ) == 0  ) {
			return;
		}

		// already in the area of effect
		if( ( cellState[ found ] & 0x20 ) != 0 ) {
			return;
		}

		// set unit flags in area of effect
		cellState[ found ] |= 0x20;

		// decrease the amount of free flags
		--baseBonus;

		// increase amount of active effects on board
		++activeEffects;

		// find the slot
		int slot = findUnitSlot( found );

		// The effect lasts 20 updates of updateUnits. While it runs, the unit loses no health.
		fxTimers[ slot ] = 20;
		fxAnims[slot].setSequence(9);
		fxAnims[slot].nextFrame();
	}

    private static final int paintUnits(long mls) {
        // check if there is any active animation first
        if ( activeSlots == 0 )
        return 0;

        for ( int i = 0; i < 10; ++i ) {
            if ( unitIdSlots[ i ] != -1 ) {
                if ( unitAnims[ i ].update( mls ) ) {
                    short[] frameCoords = unitAnims[ i ].bounds;
                    // Clip rects are taken 12 pixels up from the sprite bounds, matching the +12
                    // used when drawing. Change both together.
                    addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
                }

                if ( fxTimers[ i ] > 0 ) {
                    if ( fxAnims[ i ].update( mls ) ) {
                        short[] frameCoords = fxAnims[ i ].bounds;
                        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
                    }
                }
            }
        }

        return 0;
    }

    private static final void updateUnits() {
        // check if there is any active animation first
        if ( activeSlots == 0 )
        return;

        if ( spawnTimer > 0 ) {
            --spawnTimer;
            if ( spawnTimer == 0 ) {

            	// The touch goes to the unit in slot 0, and only while free flags remain.
            	if( unitIdSlots[0] != -1 && baseBonus > 0 ){
            		setTouch(cellX[unitIdSlots[0]], cellY[unitIdSlots[0]]);
            	}

                // restore mode
                setModeIdle();
                resetAnchor();

                // add the sound to the queue
                addToQueue( 2, 139, 0, 3 );
                processQueue();

                lastAttackA = baseY;
            }
        }

        for ( int i = 0; i < 10; ++i ) {
            int index = -1;

            if ( (  index = unitIdSlots[ i ]  ) == -1 )
            continue;

            if ( fxTimers[ i ] == 0 ) {
                // A spawned unit with no running fx loses 3 health per update. At zero or below it
                // blasts its neighbours, and those can spawn further units, so the blast chains
                // across the board.
                cellHealth[ index ] -= 3;

                if ( cellHealth[ index ] <= 0 ) {
                    // damage all in the area
                    blastUnit( index );

                    // release animation first
                    releaseUnitSlot( i );

                    removeAt( cellX[ index ], cellY[ index ] );
                    requestRedraw();
                }
            }
            else {
                // decrease fx timer
                --fxTimers[ i ];

                if ( fxTimers[ i ] <= 0 ) {
                    // release the animation
                    releaseUnitSlot( i );
                    requestRedraw();
                    // The free flag taken by markUnitDying comes back only when flagN is set.
                    if ( flagN ) {
                        ++baseBonus;
                    }
                    -- activeEffects;
                }
            }
        }
    }

    private static void blastUnit(int index) {
        byte x = cellX[index], y = cellY[index];

        // Kind 0 hits the four neighbours of one cell. Kind 1 rings a block two cells tall at (x,
        // y) and (x, y + 1). Kind 3 rings a 2x2 block from (x, y) to (x + 1, y + 1). Kind 2 and
        // any other kind hit nothing.
        switch ( unitStats[ cellTypes [ index ] ] [ 0 ] ) {
            case 0:
            blastCell( x, y - 1 ); // north
            blastCell( x, y + 1 ); // south
            blastCell( x - 1, y ); // west
            blastCell( x + 1, y ); // east
            break;

            case 1:
            blastCell( x, y - 1 ); // north
            blastCell( x, y + 2 ); // south
            blastCell( x - 1, y ); // west
            blastCell( x + 1, y ); // east

            blastCell( x - 1, y + 1 ); // west south
            blastCell( x + 1, y + 1 ); // east south
            break;

            case 3:
            blastCell( x, y - 1 );
            blastCell( x, y + 2 );
            blastCell( x + 1, y - 1 );
            blastCell( x + 1, y + 2 );
            blastCell( x - 1, y );
            blastCell( x + 2, y );
            blastCell( x - 1, y + 1 );
            blastCell( x + 2, y + 1 );
            break;

            default:
            break;
        }
    }

    private static final void blastCell(int x, int y) {
    	// don't blast out of the board
    	if( x < 0 || y < 0 || x > boardMax || y > boardMax) {
    		return;
    	}
    	// get the tile first
		short tile = getTile( x, y );

		// don't blast empty tiles
		if (tile == 0) {
			return;
		}

		// store tile coords
		int tileX = x, tileY = y;

		// a negative tile refers back to the tile it belongs to
		if (tile < 0) {
			// A negative tile points back to the tile it belongs to: bit 1 of its negation moves
			// one column left and bit 3 one row up. For example, tile -10 negates to 10 (binary
			// 1010), so both bits are set and the owner is at (x - 1, y - 1).
			tileX = (int)(x - (( - tile >> 1 ) & 1));
			tileY = (int)(y - (( - tile >> 3 ) & 1));

			tile = getTile( x, y );
		}
		// don't blast walls
		if ( isWallTile(tile) ) {
			return;
		}

		byte destroy = getTileType(	tileX, tileY);

	    if ( destroy != -1 ) {
	    // check for units in the cell
	    	for ( int i = 0; i < cellX.length; ++i ) {
	    		if ( cellX[i] == tileX
	    		&& cellY[i] == tileY
	    		&& cellY[i] > 0 ) {
	    			// activate the unit
	    			spawnUnit( i );
	    			// can't be more than one tile
	    			break;
	    		}
	    	}
		}
    }

    private static final void paintUnitSlots(Graphics g) {
        for ( int i = 0, index; i < 10; ++i ) {
        	// check if slot can be painted
            if ( (   index =  unitIdSlots[ i ]    ) != - 1 ) {
            	// draw unit itself
                unitAnims[ i ].draw( g, cellX[ index ] * 16 + offsetX, cellY[ index ] * 16 +  offsetY + (12));
	     	    // check if effect should be drawn
	         	if ( fxTimers[ i ] > 0 ) {
	         		byte type = unitStats[ cellTypes[ index ] ][ 0 ];
	         		int oy = cellY[ index ] * 16 + offsetY + (12);
	         		int ox = cellX[ index ] * 16 + offsetX;
	         		// The effect is drawn one cell lower for kind 1 and one cell right and lower
	         		// for kind 3, matching the larger footprints in blastUnit.
	         		if ( type == 1 ) {
	         			oy += 16;
	         		}
	         		if ( type == 3 ) {
	         			oy += 16;
	         			ox += 16;
	         		}
	         		fxAnims[i].draw( g, ox, oy );
	         	}
            }
        }
    }

    private static final boolean spawnAnyShooter() {
        boolean spawned = false;
        int num = findLastOpenTile();
        // i runs from -1 up to tries - 1, so up to num + 1 random cells are tried. For example,
        // num 5 gives at most 6 picks.
        for (
        // start below the first cell
        int i = -1 ,
        // keep the same amount of tries
        tries = num;

        // stop once spawned
        !spawned &&
        // limit the number of tries
        i < tries;
        ++i
        ) {
            int r = randomInRange( 0 , num );
            spawned = spawnShot(  r );
        }

        return spawned;
    }

    private static final void releaseShot(int k) {
        int cell = -1;
        if ( (   cell = shotIndexes[ k ]  ) == -1 )
        return;

        // release the slot
        short[] frameCoords = shotAnims[ k ].bounds;
        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
        shotIndexes[ k ] = -1;
        shotTimers[ k ] = 0;

		// decrease number of live units
		--liveEnemyCount;

        // turn off the queued flag
        cellState[cell] &= ~4;
    }

    private static final void initShots() {
    	// counters start from 0
    	liveEnemyCount = 0;
    	// reinitialize array of animations for all slots
    	shotAnims = null;
    	shotAnims = new Sprite[10];
    	shotIndexes = null;
    	shotIndexes = new int[10];
    	shotTimers = null;
    	shotTimers = new byte[10];

    	for ( int i = 0; i < 10; ++i ) {
    		shotAnims[i] = Sprite.create( 2, null, null );
    		shotIndexes[i] = -1; // restore inactive flag
    		shotTimers[i] = 0; // restore timer
    	}

    	shotTimer = 0;
    	shotsLeft = 10;
    }

    /**
     * This drops the shot arrays. initShots must run again before paintShotSlots or
     * restartShotAnims.
     */
    private static final void clearShots() {
        liveEnemyCount = 0;
        shotAnims = null;
        shotIndexes = null;
        shotTimers = null;
        shotTimer = 0;
        shotsLeft = 10;
    }

    private static final boolean spawnShot(int i) {
        // can't spawn if all slots are occupied
        if ( liveEnemyCount == 10 ) {
            return false;
        }
        // Only shooters (flag 2) that are idle, not queued, not excluded and not in an effect area
        // can fire.
        if ( ! (

            cellTypes[i] != 0
            && (cellState[i] & 2) != 0
            && (cellState[i] & 4) == 0
            && (cellState[i] & 0x40) == 0
            // check if inactive
            && (cellState[i] & 1) == 0
            // check if it's not in area of effect
            && (cellState[i] & 0x20 ) == 0
        ) ) {
            return false;
        }
        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] == -1 ) {
                // set the queued flag
                cellState[ i ] |= 4;

                shotIndexes[ k ] = i;

                shotTimers[ k ] = 20;

                // set the animation and slots
                shotAnims[ k ].setSequence(2);
                shotAnims[ k ].nextFrame();

                // first shot starts the hit timer
                if ( liveEnemyCount == 0 ) {
                    shotTimer = 2;
                    shotsLeft = 10;
                }

                ++liveEnemyCount;

                // This counts against the budget that shotCell checks.
                --shotsLeft;

                return true;
            }

        }
        return false;
    }

    private static final void restartShotAnims() {
        // restore each animation
        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] != -1 ) {
                // set the animation and slots
                shotAnims[ k ].setSequence(2);
                shotAnims[ k ].nextFrame();
            }
        }
    }

    private static final int paintShots(long mls) {
        // no shot active
        if ( liveEnemyCount == 0 ) {
            return 0;
        }

        for ( int k = 0; k < 10; ++k ) {
            if ( shotIndexes[ k ] != -1 ) {
                if ( shotAnims[ k ].update( mls ) ) {
                    short[] frameCoords = shotAnims[ k ].bounds;
                    addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
                }
            }
        }

        return 0;
    }

    private static final void updateShots() {

        // nothing to update
        if ( liveEnemyCount == 0 ) {
            return;
        }

        if ( shotTimer > 0 ) {
            --shotTimer;

            // if it's time to perform the hit
            if ( shotTimer == 0 ) {
                addToQueue( 2, 142, 0, 2 );
                processQueue();
                lastAttackB = baseY;
            }
        }

        // loop through all timers and decrease them one by one
        for ( int i = 0; i < 10; ++i ) {
            int cell = -1;
            if ( (  cell = shotIndexes[i]  ) != -1 ) {
                // Shot timers start at 20 and drop by 2, so a shot lands after 10 updates. Unit fx
                // timers drop by 1 and last 20.
                shotTimers[ i ] -= 2;

                if ( shotTimers[i] <= 0 ) {
                    // damage all in the area
                    shotBlast( cell );

                    // releaseShot clears the queued flag and lowers liveEnemyCount. Flag 2 is then
                    // cleared and the penalty applied once, before the unit is removed.
                    releaseShot( i );
                    if ( (cellState[cell] & 2) != 0 ) {
                        cellState[ cell] &= ~2;
                        applyFlagPenalty( cellState[ cell ] );
                        // remove the unit
                        removeAt( cellX[cell], cellY[cell] );
                    }

                  	requestRedraw();
                }
            }
        }
    }

    private static void shotBlast(int index) {
        byte x = cellX[index], y = cellY[index];

        // The same footprints as blastUnit: kind 0 is one cell, kind 1 is two cells tall, kind 3
        // is 2x2. Kind 2 fires at nothing.
        switch ( unitStats[ cellTypes[ index ] ] [ 0 ] ) {
            case 0:
            shotCell( x, y - 1 ); // north
            shotCell( x, y + 1 ); // south
            shotCell( x - 1, y ); // west
            shotCell( x + 1, y ); // east
            break;

            case 1:
            shotCell( x, y - 1 ); // north
            shotCell( x, y + 2 ); // south
            shotCell( x - 1, y ); // west
            shotCell( x + 1, y ); // east

            shotCell( x - 1, y + 1 ); // west south
            shotCell( x + 1, y + 1 ); // east south
            break;

            case 3:
            shotCell( x, y - 1 );
            shotCell( x, y + 2 );
            shotCell( x + 1, y - 1 );
            shotCell( x + 1, y + 2 );
            shotCell( x - 1, y );
            shotCell( x + 2, y );
            shotCell( x - 1, y + 1 );
            shotCell( x + 2, y + 1 );
            break;

            default:
            break;
        }
    }

    private static final void shotCell(int x, int y) {
    // check if within bounds

    	if( x < 0 || y < 0 || x > boardMax || y > boardMax) {
    		return;
    	}

		// Shots chained through shotCell stop once this wave has used up shotsLeft. spawnShot
		// resets it to 10 only when no shot is live.
		if( shotsLeft == 0 )
		return;

		// get the tile first
		short tile = getTile( x, y );

		// don't blast empty tiles
		if (tile == 0) {
			return;
		}

		// store tile coords
		int tileX = x, tileY = y;

		// a negative tile refers back to the tile it belongs to
		if (tile < 0) {
			tileX = (int)(x - (( - tile >> 1 ) & 1));
			tileY = (int)(y - (( - tile >> 3 ) & 1));

			tile = getTile( x, y );
		}

		// don't blast walls
		if ( isWallTile(tile) ) {
			return;
		}

		byte destroy = getTileType(	tileX, tileY);

	    if ( destroy != -1 ) {
	    // check for units in the cell
	    	for ( int i = 0; i < cellX.length; ++i ) {
	    		if ( cellX[i] == tileX
	    		&& cellY[i] == tileY ) {
	    			spawnShot( i );
	    			// can't be more than one tile
	    			break;
	    		}
	    	}
	    }
    }

    private static final void paintShotSlots(Graphics g) {
        for ( int k = 0, cell; k < 10; ++k ) {
			if ( ( cell = shotIndexes[ k ]  ) != -1 ) {
				shotAnims[ k ].draw( g, cellX[ cell ] * 16 + offsetX, cellY[ cell ] * 16 +  offsetY + (12));
			}
        }
    }

    private static final void resetMove() {
        if ( lastCells[0] == -1 ) {
            return;
        }
        short[] frameCoords = moveAnim.bounds;
        moveAnim.stop();
        addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
        short[] fxCoords = moveFxAnim.bounds;
        moveFxAnim.stop();
        addClipRect(  fxCoords[ 0 ], fxCoords[ 1 ] - (12), fxCoords[ 2 ], fxCoords[ 3 ]  );
        lastCells[0] = -1;
        lastCells[1] = -1;
        moveTimer = 0;
        hintLevel = 0;
    }

    private static final void initMove() {
    	moveAnim = null;
    	moveAnim = Sprite.create( 2, null, null );
    	moveAnim.setSequence(18);
    	moveFxAnim = null;
    	moveFxAnim = Sprite.create( 2, null, null );
    	moveFxAnim.setSequence(9);

    	// reset values
    	lastCells = null;
    	lastCells = new byte[2];
    	lastCells[0] = -1;
    	lastCells[1] = -1;
    	moveTimer = 0;
    	hintLevel = 0;
    }

    /**
     * After this, lastCells is null, and initMove must run before any move method reads it.
     */
    private static final void clearMove() {
        moveAnim = null;
        moveFxAnim = null;
        lastCells = null;

        moveTimer = 0;
        hintLevel = 0;
    }

    public static final boolean tryMoveAny() {
    	// ammoLeft is only checked here, not consumed.
    	if ( ammoLeft <= 0 )
        return false;

    	boolean spawned = false;
    	int num = findLastOpenTile();
    	// As in spawnAnyShooter, this makes up to num + 1 random attempts and stops at the first
    	// move that starts.
    	for (
    		// start below the first cell
    		int i = -1 ;
    		// stop once spawned
    		!spawned &&
    		// limit the number of tries
    		i < num;
    		++i
    	) {
    		spawned = startMove( randomInRange( 0 , num ) );
    	}

    	return spawned;
    }


	private static final boolean startMove(int i) {
		if ( cellTypes[i] < 1 ) {
            return false;
        }

		// this unit can't move
		if ( unitStats[ cellTypes[ i ] ] [ 10 ] == 0 ) {
            return false;
        }

		// Only one move can run at a time. lastCells[0] == -1 means idle.
		if( lastCells [0] != -1 ) {
			return false;
		}

		byte x = cellX[i];
		byte y = cellY[i];

		// find a free neighbouring cell
		if ( isWalkable( x, y - 1 ) )
		--y;
		else if ( isWalkable( x, y + 1 ) )
		++y;
		else if ( isWalkable( x - 1, y ) )
		--x;
		else if ( isWalkable( x + 1, y ) )
		++x;
		else
		return false;

		lastCells [0] = x;
		lastCells [1] = y;
		moveAnim.nextFrame();
		// updateMove counts this down by one per update.
		moveTimer = 20;
		return true;
	}

	private static final boolean startMoveFx( ) {
		// nothing is moving
		if ( lastCells[0] == -1 )
            return false;

		// activate the fx
		moveFxAnim.nextFrame();
		// The burst lasts 20 updates. It takes a free flag only when flagN is set.
		hintLevel = 20;

		if ( flagN ) {
			// decrease the amount of free flags
			--baseBonus;
			// increase amount of active effects on board
			++activeEffects;
		}

		return true;
	}

    private static final int paintMove(long mls) {
        // nothing is moving
        if ( lastCells[0] == -1 ) {
            return 0;
        }
        if ( moveAnim.update( mls ) ) {
            short[] frameCoords = moveAnim.bounds;
            addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
        }


        if ( hintLevel > 0 ) {
            if ( moveFxAnim.update( mls ) ) {
                short[] frameCoords = moveFxAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
            }
        }

        return 0;
    }

    private static final void updateMove() {
    	// nothing in the cell
    	if ( lastCells[0] == -1 ) {
    		return;
    	}

    	// While the burst effect runs, moveTimer is frozen. The flag is returned when hintLevel
    	// runs out.
    	if ( hintLevel > 0 ) {
    		hintLevel--;
    		if ( hintLevel <= 0 ) {
    			// disable animation
    			resetMove();
    			requestRedraw();
    			// give the flag back
    			++baseBonus;
    		}
    		--activeEffects ;
        }
        else {
            moveTimer--;
            // The timer starts at 20, so the touch, mode reset and sound fire after 4 updates. The
            // neighbour blast fires at 0, after 20.
            if ( moveTimer == 16 ) {
                setTouch( lastCells[0], lastCells[1] );
                setModeIdle();
                resetAnchor();
                addToQueue( 2, 138, 0, 1 );
                processQueue();
            }

            // when the timer expires the neighbours are hit
            if ( moveTimer <= 0 ) {
				byte x =  lastCells[0],  y =  lastCells[1];
				blastCell( x, y - 1 ); // north
				blastCell( x, y + 1 ); // south
				blastCell( x - 1, y ); // west
				blastCell( x + 1, y ); // east

                resetMove();
                requestRedraw();
            }
        }
    }

    private static final void paintMoveSlots(Graphics g) {
        byte x = 0, y = 0;
        x = lastCells[0];
        y = lastCells[1];
        if ( x != -1 ) {
            moveAnim.draw( g, x * 16 + offsetX, y * 16 +  offsetY + (12));

            // and its burst effect
            if ( hintLevel > 0 )
           	moveFxAnim.draw( g, x * 16 + offsetX, y * 16 +  offsetY + (12));
        }
    }

    public static final void clearPopup() {
        popupTimer = 0;
        popupAnim = null;
        popupX = -1;
        popupY = -1;
        popupSlots = null;
        popupCount = -1;
    }

    public static final void initPopup() {
        popupTimer = 0;
        popupAnim = null;
        popupAnim = Sprite.create( 2, null, null );
        popupAnim.setSequence(12);
        popupFrame = popupAnim.bounds;
        popupX = -1;
        popupY = -1;
        popupSlots = new int[96];
        for ( int i = 0; i < 96; ++i ) {
            popupSlots[i] = -1;
        }
        popupCount = 0;
    }

    // picks every other cell, sometimes shifted by one, as popup targets
    private static final void fillPopupSlots() {
        int total;
        popupCount = total = findLastOpenTile();
        // popupSlots holds 96 entries, so the count is capped to stay inside the array.
        if ( popupCount > 96 ) {
            popupCount = 96;
        }
        // Only even slots are filled, each with its own index or, when below total, that index
        // plus the random step. Odd slots stay -1 from initPopup. For example, total 5 gives slots
        // 0, 2 and 4, holding 0 or 1, 2 or 3, and 4 or 5.
        for ( int i = 0; i < popupCount && i < 96; i += 2 ) {
            popupSlots[i] = i;
            if ( popupSlots[i] < total ) {
                popupSlots[i] += randomInRange( 0, 1 );
            }
        }
    }

    public static final boolean startPopup() {
        // Only one popup runs at a time. A new one starts only after the previous one has counted
        // down to 0.
        if ( popupTimer != 0 ) {
            return false;
        }
        popupSoundPlayed = false;
        // The position keeps the whole frame inside x 0..132 and y 12..154. For example, a frame
        // 20 wide takes x from 0 up to 112.
        popupX = randomInRange( 0, 132 - popupFrame[2] );
        popupY = randomInRange( 12, 154 - popupFrame[3] );
        popupTimer = 6;
        popupAnim.play( true );
        fillPopupSlots();
        return true;
    }

    public static final int updatePopup(long mls) {
        if ( popupTimer > 0 ) {
            if ( !popupAnim.isRunning() ) {
                popupTimer--;
                short[] frameCoords = popupAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
                // The first time the animation ends (timer drops from 6 to 5), the sound is queued
                // and paintPopup hides the popup. The animation is not restarted, so the next
                // update takes the timer to 4 and shows it again.
                if ( 5 == popupTimer && !popupSoundPlayed ) {
                    addToQueue( 2, 141, 2, 5 );
                    processQueue();
                    popupSoundPlayed = true;
                    requestRedraw();
                    return 1;
                }
                if ( popupTimer > 0 ) {
                    // show the popup again at a new place
                    popupSoundPlayed = false;
                    popupX = randomInRange( 0, 132 - popupFrame[2] );
                    popupY = randomInRange( 12, 154 - popupFrame[3] );
                    popupAnim.play( true );
                    short[] newCoords = popupAnim.bounds;
                    addClipRect(  newCoords[ 0 ], newCoords[ 1 ] - (12), newCoords[ 2 ], newCoords[ 3 ]  );
                    return 1;
                }
                // last round: damage the chosen cells
                for ( int i = 0; i < popupCount; ++i ) {
                    int cell;
                    if ( ( cell = popupSlots[i] ) != -1 ) {
                        if ( cellHealth[cell] > 0 ) {
                            // Health is a byte, but any positive value minus 125 stays in range
                            // (lowest is 1 - 125 = -124), so it never wraps. Only cells with 126
                            // or 127 survive a popup hit.
                            cellHealth[cell] -= 125;
                        }
                        if ( cellHealth[cell] < 1 ) {
                            popupSlots[i] = -1;
                            removeAt( cellX[cell], cellY[cell] );
                        }
                    }
                }
                requestRedraw();
                return 0;
            }
            if ( popupAnim.update( mls ) ) {
                short[] frameCoords = popupAnim.bounds;
                addClipRect(  frameCoords[ 0 ], frameCoords[ 1 ] - (12), frameCoords[ 2 ], frameCoords[ 3 ]  );
                return 1;
            }
        }
        return 0;
    }

    public static final void paintPopup(Graphics g) {
        if ( popupTimer > 0 && !popupSoundPlayed ) {
            popupAnim.draw( g, popupX, popupY );
        }
    }

    private static final void clearMenu() {
        menuState = 0;
        menuTarget = 0;
        menuItems = null;
        menuCount = -1;
    }

    /**
     * menuItems entries start at -1 and menuCount at 0. hasMenuItem looks only at the first
     * menuCount entries.
     */
    private static final void initMenu() {
        menuState = 0;
        menuTarget = 3;
        menuCountdown = -1;
        menuItems = new int[20];
        for (int i = 0; i < 20; ++i) {
            menuItems[i] = -1;
        }
        menuCount = 0;
    }

    /**
     * This compares against the first menuCount entries only. With menuCount at 0, or -1 after
     * clearMenu, it always returns false.
     */
    private static final boolean hasMenuItem(int type) {
        for (int i = 0; i < menuCount; ++i) {
            if (type == menuItems[i]) {
                return true;
            }
        }
        return false;
    }
}
