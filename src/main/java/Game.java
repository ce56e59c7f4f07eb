/*
 * Runs a small arcade game on a 240×320 full-screen canvas. A background thread advances a state
 * machine, held in the static state field, at most once every 30 ms. Key callbacks change state,
 * and paint draws whichever screens the current state selects. In play the hero is steered around
 * blocks to touch a ball; each touch scores, moves the ball, adds a moving target and may place a
 * power-up pickup, while touching a target costs a life unless a shield is active. Settings and
 * one saved game are kept in two record stores, text comes from a keyed resource table, and sound
 * uses MMAPI players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the canvas, the tick thread's Runnable, the listener for its own sound players and the
 * host handed to the Menu that createMenu builds. Most game data is held in static parallel
 * arrays, in which -1979 marks an empty slot.
 */
final class Game extends GameCanvas implements MenuHost, Runnable, PlayerListener {
    /**
     * Centred image for the intro, loading and menu screens; run() swaps it between intro stages,
     * setting it to null and collecting garbage first.
     */
    static Image logo;
    /**
     * The codes are not contiguous. keyPressed also stores 0, which matches no case, while the
     * Menu screen is showing or the app is quitting.
     */
    static final int STATE_INTRO1 = 1, 
    		STATE_INTRO2 = 2, 
    		STATE_MENU = 3, 
    		STATE_PLAY = 5, 
    		STATE_LEVEL_COMPLETE = 6, 
    		STATE_INSTRUCTIONS = 11, 
    		STATE_OPTIONS = 8, 
    		STATE_LEVEL_READY = 13,
    		STATE_LEVEL_LOST = 12, 
    		STATE_LOADING = 16, 
    		STATE_LOSE = 15, 
    		STATE_PAUSE = 17, 
    		STATE_PAUSED_OPTIONS = 18,
    		STATE_SOUND_QUESTION = 19;
    /**
     * pickupType is drawn with randomInt(4), so its values map one-to-one onto these four power
     * types.
     */
    private static final int POWER_FROZEN = 0, 
    		POWER_SHIELD = 1, 
    		POWER_DOUBLE_POINTS = 2, 
    		POWER_SPEED = 3;
    /**
     * Shared scratch buffer. Drawing code calls setLength(0) before each use. loadTextFile leaves
     * the decoded file in it for the instructions wrapping that runs right after it.
     */
    private static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Filled from "/0.png" to "/8.png" in the loading state. By use: 0 is the digit strip, 1 the
     * hero sheet, 2 the target, 3 the ball, 4 the pickup, 5 the background tile, 6 the block, 7
     * the icon drawn once per life, and 8 the icon beside the hit counter.
     */
    private Image[] images = new Image[9];
    /**
     * imageCount and loadIndex drive the loading bar that paint draws while images are loading.
     */
    private static int imageCount = 0, 
    		loadIndex = 0;
    private static boolean imagesLoaded = false;
    /**
     * Per-frame draw list with 50 slots: a sprite array plus parallel x, y, depth and frame
     * arrays. drawGame clears and rebuilds it each frame, then sorts it by depth.
     */
    private	Sprite[] sprites = null;
	private int[] spriteX = null, 
    			  spriteY = null, 
    			  spriteDepth = null, 
    			  spriteFrame = null;
	/**
	 * One Sprite per kind, shared by every object of that kind. Each block and each target reuses
	 * the same instance, moved with setPosition just before it is painted.
	 */
	private static Sprite hero,
			target,
			ball,
			pickup,
			block;
	
	/**
	 * Half sizes are cached after loading so that draw offsets and collision rects can centre each
	 * sprite on its logical x,y point.
	 */
	private static int heroHalfW, 
			heroHalfH, 
			heroSize,
			targetHalfW, 
			targetH, 
			targetHalfH,
			ballW, 
			ballHalfW, 
			ballHalfH,
			pickupHalfW, 
			pickupHalfH;
	
	/**
	 * Memo table for cachedText, so that repeated lookups skip re-reading the text resource.
	 */
	private Hashtable textCache = new Hashtable();
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The larger of the font's baseline and height, set in the constructor. Every menu row height
     * is lineHeight + 1.
     */
    private static int lineHeight;
    private static int state;
    /**
     * Countdown in milliseconds for the intro and loading states. run() subtracts 30 per tick, so
     * 3000 lasts about 100 ticks unless a fire release sets it to 0.
     */
    private static int timer = 3000;
    /**
     * Time of the last processed tick. 0 means the loop has not ticked yet.
     */
    private static long lastTick = 0L;
    private Thread thread;
    /**
     * Recomputed by updateKeys from the latest key code and game action. All of them read false
     * while keyActive is false, which is how clearAction consumes a key press.
     */
    private static boolean softKeyLeft, 
    		softKeyRight, 
    		fireKey, 
    		leftKey,
    		rightKey, 
    		upKey, 
    		downKey, 
    		upLeftKey, 
    		upRightKey, 
    		downLeftKey, 
    		downRightKey;
    /**
     * Set by drawBackground to 40 and 80. Panels start at panelX and are 240 - panelWidth wide, so
     * they span x from 40 to 200.
     */
    private int panelX = 0;
    private int panelWidth = 0;
    private int screenWidth = 240;
    /**
     * Opened and closed inside each method that uses them; the fields only carry the handle
     * between the open and the close.
     */
    private static RecordStore recordStore = null, 
    		saveStore = null;
    /**
     * Stored with the saved game and restored by readState.
     */
    private static String saveText = "";
    /**
     * Pool of 40 particles held in parallel arrays. particleX == -1979 marks a free slot.
     * Velocities are in tenths of a pixel per tick, and accelerations are added to them each tick.
     */
    private static int[] particleX = new int[40], 
    		particleY = new int[40], 
    		particleVx = new int[40], 
    		particleVy = new int[40], 
    		particleAx = new int[40], 
    		particleAy = new int[40], 
    		particleColor = new int[40], 
    		particleSize = new int[40],
    		particleLife = new int[40];
    private static Random random = new Random();
    private static boolean soundOn;
    /**
     * Sound-effect volume, 0 to 100 in steps of 5, passed straight to VolumeControl.setLevel.
     */
    private static byte sfxVolume;
    /**
     * playSound sets it to 0 when a sound starts, and compares it against 0 before starting
     * another sound.
     */
    private int soundTimer;
    static final int SOUND_HIT=0, SOUND_BONUS=1;
    /**
     * Two sound slots. players holds each slot's Player, playerSounds holds the path the player
     * was created from, and playerStarted records whether the listener has seen that player start
     * and not yet reach end of media.
     */
    private Player[] players;
    private String[] playerSounds;
    private boolean[] playerStarted;
    private static boolean musicOn;
    /**
     * Music volume, 0 to 100 in steps of 5, applied by setMusicVolume.
     */
    private static byte musicVolume;
    private Player musicPlayer;
    private static boolean vibrateOn;
    /**
     * The Menu screen object. It is null except between createMenu and show() or the game-over
     * path that drops it.
     */
    private Menu menu;
    /**
     * Refreshed by enterMenu from the save store. When false, menu item 0 is hidden and cannot be
     * selected.
     */
    private static boolean hasSave;
    /**
     * Height of the score bar, set in setupLevel to heartWidth + 4. blocked() treats everything
     * above it as solid, so nothing spawns or moves there.
     */
    private static int topBarHeight;
    private static int level;
    /**
     * Copied from keyBits at the start of each play tick to choose the hero's direction.
     */
    private static boolean dirLeft, 
    						dirRight, 
    						dirUp, 
    						dirDown;
    /**
     * Cycles 0, 1, 2 and is added to a direction's base frame in the hero sheet.
     */
    private static int animFrame;
    /**
     * Ball touches still needed to finish the level. It is also shown zero-padded in the top bar.
     */
    private static int hitsLeft;
    /**
     * drawGame repaints the top bar only when this is set, then clears it. Score, life and hit
     * changes set it.
     */
    private static boolean redrawTop;
    private static boolean showLifeMessage;
    /**
     * Size of the background tile, which is repeated across the play area.
     */
    private static int tileSize;
    private static int heartWidth, 
    		scoreIconWidth, 
    		digitWidth, 
    		digitHeight;
    /**
     * heroX and heroY are the hero's centre point; heroRect is its collision box, kept in step by
     * setHeroRect.
     */
    private static int heroX, 
    		heroY, 
    		heroWidth;
    private static Rect heroRect = new Rect();
    /**
     * powerTimer counts ticks of the active power. A pickup sets it to 200, so the power lasts
     * about 6 s at 30 ms per tick.
     */
    private static int lives, 
    				   score, 
    				   powerType, 
    				   powerTimer;
    /**
     * ballFrame runs -2 to 2, and its absolute value selects frames 2, 1, 0, 1, 2, so the
     * animation rocks back and forth.
     */
    private static int ballX, 
    				   ballY,
    				   ballFrame;
    private static Rect ballRect = new Rect();
    /**
     * pickupX is -1979 while no pickup is on the field. pickupCooldown counts ball touches before
     * the next pickup is placed.
     */
    private static int pickupX, 
    				   pickupY,
    				   pickupType, 
    				   bonusValue, 
    				   pickupCooldown,
    				   pickupFrame, 
    				   pickupWidth;
    private static Rect pickupRect = new Rect();
    /**
     * Top-left positions of up to 30 blocks; blockX == -1979 marks an unused slot.
     */
    private static int[] blockX = new int[30];
    private static int[] blockY = new int[30];
    /**
     * blockHeight comes from a width table in the loading state, while blockHitSize equals
     * blockWidth and gives the vertical extent that blocked() tests.
     */
    private static int blockWidth, blockHeight, blockHitSize;
    /**
     * Targets are stored by centre. Directions are 0 left, 1 right, 2 up and 3 down. Speed is in
     * pixels per tick, and the arrays hold 100 slots.
     */
    private static int[] targetX = new int[100];
    private static int[] targetY = new int[100];
    private static int[] targetDir = new int[100];
    private static int[] targetSpeed = new int[100];
    private static Rect targetRect = new Rect();
    /**
     * Adds up the points scored since setupLevel last reset it.
     */
    private static int scoreDelta;
    /**
     * Game action of the last key, or 9999 when none applies: a soft key, or an action cleared by
     * clearAction.
     */
    private int action;
    /**
     * GameCanvas *_PRESSED bits, maintained by hand from keyPressed and keyReleased and read on
     * each play tick.
     */
    private int keyBits;
    private boolean keyActive;
    private int lastKey;
    /**
     * The instruction text wrapped into lines, with the page size, current page and page count
     * used when paging.
     */
    private Vector pageLines;
    private int linesPerPage;
    private int pageIndex;
    private int pageCount;
    /**
     * Cursor shared by the main menu and the pause menu. Each entry point sets it before showing
     * its menu.
     */
    private static int menuIndex;
    private static int optionIndex;
    private Vector menuItems;
    private Vector pauseMenuItems;
    /**
     * Milliseconds of play since the last ball touch or level end, advanced 30 per tick and used
     * for the fast-touch bonus.
     */
    private long frameTime;

    static {
        Runtime.getRuntime();
        new Rect();
    }
    
    /**
     * "/s.b" holds an int count followed by that many writeUTF key and value pairs. The loop scans
     * until a key equals id and returns that value trimmed. It returns null when no key matches or
     * when any read fails. The resource is opened again on every call; cachedText is the memoised
     * path.
     */
    private String loadText(String id) {
        String found = null;
        InputStream stream = null;
        
        try {
            stream = this.getClass().getResourceAsStream("/s.b");
            DataInputStream input = new DataInputStream(stream);
            
            for (int count = input.readInt(); count > 0 && found == null; --count) {
                String key = input.readUTF();
                String value = input.readUTF();
                if (key.equals(id)) {
                    found = value.trim();
                    break;
                }
            }
        } catch (Throwable error) {
        }

        // Runs after both a successful scan and a failed one, so the stream is closed either way.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable error) {
        }
        
        return found;
    }
    
    /**
     * Returns the memoised text for id, loading it with loadText the first time.
     */
    private String cachedText(String id) {
        String text;
        if (this.textCache.containsKey(id)) {
            text = (String)this.textCache.get(id);
        } else {
            text = this.loadText(id);
            this.textCache.put(id, text);
        }

        return text;
    }
    
    /**
     * Centres text inside the current clip rectangle. Anchor 20 is TOP|LEFT, so y is the text's
     * top.
     */
    private static void drawCentered(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
    }

    /**
     * Computes x as (clipX + canvas width - textWidth) / 2. With clipX 0 the text sits centred on
     * the canvas whatever the clip width, which lets the loading bar draw the same label twice
     * under different clips.
     */
    private static void drawCenteredIn(String text, int y, Graphics g, Canvas host) {
        g.drawString(text, (g.getClipX() + host.getWidth() - font.stringWidth(text)) / 2, y, 20);
    }
    
    /**
     * Draws text 3 px in from the clip's left edge; drawRightText does the same from the right
     * edge.
     */
    private static void drawLeftText(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + 3, y, 20);
    }

    private static void drawRightText(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3), y, 20);
    }
    
    /**
     * Draws numerals from images[0], a strip of ten equal glyph cells in the order 0 to 9.
     * Characters that are not digits only advance x by 3 px. The method leaves the clip set to the
     * last glyph, so callers reset the clip afterwards.
     */
    private void drawDigits(String text, int x, int y, Graphics g) {
        Image digits = this.images[0];
        int digitWidth = this.images[0].getWidth() / 10;
        int digitHeight = this.images[0].getHeight();

        for (int i = 0; i < text.length(); ++i) {
            int digit;
            if ((digit = "0123456789".indexOf(text.charAt(i))) < 0) {
                x += 3;
            } else {
                // The clip shows one cell while the strip is shifted left by digit × width. For
                // "07" with 8 px cells, '0' is drawn at x, and '7' at x + 9 with the strip moved
                // left by 56.
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(digits, x - digitWidth * digit, y, 20);
                x += digitWidth + 1;
            }
        }

    }
    
    /**
     * Decodes UTF-8 held as one byte per element, handling 1-, 2- and 3-byte sequences and
     * dropping any U+FEFF character. Example: 0xC3 0xA9 gives ((0xC3 & 31) << 6) | (0xA9 & 63) =
     * 0xE9.
     */
    private static String decodeUtf8(byte[] encoded) {
        char[] chars = new char[encoded.length];
        int length = 0;

        for(int index = 0; index < encoded.length; ++index) {
            // Masking with 255 turns the signed byte into 0 to 255, so lead bytes of 128 and above
            // are recognised.
            char data = (char)(encoded[index] & 255);
            if (data >= 128) {
                if (data < 224) {
                    data = (char)((data & 31) << 6 | encoded[++index] & 63);
                } else {
                    data = (char)((data & 15) << 12 | (encoded[++index] & 63) << 6 | encoded[++index] & 63);
                    // skip the byte order mark
                    if (data == '\uFEFF') {
                        continue;
                    }
                }
            }
            chars[length++] = data;
        }
        return new String(chars, 0, length);
    }
    
    /**
     * The tick loop. It processes one state step once 30 ms have passed since lastTick, but only
     * while this canvas is the current Displayable, so the game stands still while the Menu screen
     * is shown.
     */
    public final void run() {
        // The loop ends once the thread field no longer refers to this thread.
        while(thread == Thread.currentThread()) {
            Thread.yield();
            if (lastTick == 0L) {
                lastTick = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - lastTick >= 30L && Display.getDisplay(Midlet.instance).getCurrent() == this) {
                switch(state) {
                    // Each intro stage shows its logo for 3000 ms, then loads the next image and
                    // moves on: INTRO1 goes to INTRO2, and INTRO2 goes to LOADING.
                    case STATE_INTRO1:
                        if (timer <= 0) {
                            logo = null;
                            // The old logo is released and collected before the next one is
                            // decoded, so the two images are not held in memory together.
                            System.gc();
                            logo = loadImage("/l.png");
                            state = STATE_INTRO2;
                            timer = 3000;
                            this.repaint();
                            break;
                        }
                        timer -= 30;
                        break;
                    case STATE_INTRO2:
                        if (timer <= 0) {
                            logo = null;
                            System.gc();
                            logo = loadImage("/s.png");
                            state = STATE_LOADING;
                            timer = 3000;
                            this.repaint();
                            break;
                        }
                        timer -= 30;
                        break;
                    // The order matters. Targets move first and may end play; then the hero moves,
                    // then the pickup and the ball are checked, and finally the power timer and
                    // particles advance.
                    case STATE_PLAY: {
                        this.updateTargets();
                        // updateTargets can switch to LEVEL_LOST or LOSE. Each later block checks
                        // state again so the hero does not move and no score is added after a life
                        // has been lost.
                        if (state == STATE_PLAY) {
                        	dirLeft = (keyBits & LEFT_PRESSED) != 0;
                        	dirRight = (keyBits & RIGHT_PRESSED) != 0;
                        	dirUp = (keyBits & UP_PRESSED) != 0;
                        	dirDown = (keyBits & DOWN_PRESSED) != 0;
                            
                            // The base speed is 3 px per tick, or 5 px while the speed power is
                            // active.
                            int speed = 3;
                            if (powerTimer > 0 && powerType == POWER_SPEED) {
                                speed = speed + 2;
                            }
                            
                            int x = heroX;
                            int y = heroY;
                            if (animFrame < 2) {
                                ++animFrame;
                            } else {
                                animFrame = 0;
                            }
                            
                            Sprite s = hero;
                            // Diagonals are tested before single directions, whether they come
                            // from two held bits or from a numeric diagonal key. Each direction
                            // starts its three animation frames at its own base in the 24-frame
                            // hero sheet (0, 3, 6 and so on up to 21).
                            if (dirLeft && dirUp || upLeftKey) {
                                x -= speed;
                                y -= speed;
                                s.setFrame(3 + animFrame);
                            } else if (dirLeft && dirDown || downLeftKey) {
                                x -= speed;
                                y += speed;
                                s.setFrame(18 + animFrame);
                            } else if (dirDown && dirRight || downRightKey) {
                                x += speed;
                                y += speed;
                                s.setFrame(21 + animFrame);
                            } else if (dirRight && dirUp || upRightKey) {
                            	x += speed;
                                y -= speed;
                            	s.setFrame(9 + animFrame);
                            } else if (dirLeft) {
                                x -= speed;
                                s.setFrame(0 + animFrame);
                            } else if (dirDown) {
                                y += speed;
                                s.setFrame(15 + animFrame);
                            } else if (dirRight) {
                                x += speed;
                                s.setFrame(12 + animFrame);
                            } else if (dirUp) {
                            	y -= speed;
                                s.setFrame(6 + animFrame);
                            }
                            
                            // The move is tried first and kept only if blocked() clears the new
                            // centre point. heroRect is left at the tried position even when the
                            // move is refused.
                            setHeroRect(x, y);
                            if (!blocked(x, y)) {
                                heroX = x;
                                heroY = y;
                            }
                        }
                        // Runs only while a pickup is on the field. Touching it removes the pickup
                        // and grants its power for 200 ticks. It also plays the bonus sound
                        // through resetSound, which stops the music, and adds 30 points.
                        if (state == STATE_PLAY && pickupX != -1979) {
                            if (pickupFrame < 2) {
                                ++pickupFrame;
                            } else {
                                pickupFrame = -2;
                            }
                            pickup.setFrame(Math.abs(pickupFrame));
                            if (pickupRect.overlaps(heroRect)) {
                                spawnParticles(pickupX, pickupY, 6531552, 12);
                                pickupX = -1979;
                                powerType = pickupType;
                                powerTimer = 200;
                                this.resetSound();
                                addScore(30);
                            }
                        }
                        
                        if (state == STATE_PLAY) {
                            // frameTime counts play time since the last ball touch, for the bonus
                            // worked out below.
                            this.frameTime += 30L;
                            if (ballFrame < 2) {
                                ++ballFrame;
                            } else {
                                ballFrame = -2;
                            }
                            ball.setFrame(Math.abs(ballFrame));
                            // A ball touch costs one hit. The last hit completes the level; any
                            // other hit scores, moves the ball, adds a target and advances the
                            // pickup cooldown.
                            if (ballRect.overlaps(heroRect)) {
                                spawnParticles(ballX, ballY, 16777215, 12);
                                --hitsLeft;
                                redrawTop = true;
                                if (hitsLeft == 0) {
                                    System.gc();
                                    ++level;
                                    state = STATE_LEVEL_COMPLETE;
                                    // extra life every third level
                                    Game.showLifeMessage = false;
                                    // level has already been increased here. Finishing the first
                                    // level makes it 1, and (1 + 1) % 3 is not 0. Finishing the
                                    // second makes it 2, and 3 % 3 == 0, so a life is added, but
                                    // only while lives are under 3.
                                    if ((level + 1) % 3 == 0 && lives < 3) {
                                        ++lives;
                                        Game.showLifeMessage = true;
                                    }
                                    
                                    // A loop count of 1 plays the level-complete track once.
                                    this.playMusic("/mlc.mid", 1);
                                    this.frameTime = 0L;
                                    this.repaint();
                                } else {
                                    // Base points are 5, or 10 under double points. Both shifts
                                    // apply within 3000 ms: 5 becomes 20 and then 40. Between 3000
                                    // and 6000 ms only the doubling applies, giving 10; after that
                                    // the base of 5 stands.
                                    int amount = 5;
                                    if (powerTimer > 0 && powerType == POWER_DOUBLE_POINTS) {
                                        amount = 10;
                                    }

                                	if (this.frameTime <= 3000L) {
                                		amount <<= 2;
                                	}
                                	if (this.frameTime <= 6000L) {
                                		amount <<= 1;
                                	}
                                	
                                    this.frameTime = 0L;
                                    addScore(amount);
                                    this.stopMusic();
                                    this.playSound(0, SOUND_HIT, 0);
                                    // The ball is placed first, then one more target is added
                                    // (targets add up over a level), then the pickup cooldown
                                    // advances or a pickup is placed.
                                    this.placeBall();
                                    this.spawnTarget();
                                    this.updatePickup();
                                }
                            }
                        }
                    	
                        // The power wears off one tick at a time while play continues.
                        if (state == STATE_PLAY && powerTimer > 0) {
                            --powerTimer;
                        }
                        
                        updateParticles();
                    	this.repaint();
                        break;
                    }
                    case STATE_LEVEL_READY:
                        this.repaint();
                        break;
                    // The first pass loads every image and builds the sprites, then the state
                    // waits for the rest of timer before opening the menu. imagesLoaded stops the
                    // block running again if this state is re-entered.
                    case STATE_LOADING:
                        if (!imagesLoaded) {
                            startMenuMusic();
                            startMenuMusic();
                            
                            byte[] indices = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };
                            imageCount = indices.length;
                            for (int i = 0; i < imageCount; ++i) {
                                loadIndex = i;
                                // A repaint is forced before each image is decoded so the progress
                                // bar visibly advances while loading blocks this thread.
                                this.repaint();
                                this.serviceRepaints();
                                System.gc();
                                
                                try {
                                	// An image that fails to load leaves its slot null.
                                	this.images[indices[i]] = Image.createImage("/" + Byte.toString(indices[i]) + ".png");
                                } catch (Exception e) {
                                }
                            }
                            imagesLoaded = true;
                            
                            // init sprites
                            sprites = new Sprite[50];
                            spriteX = new int[50];
                            spriteY = new int[50];
                        	spriteDepth = new int[50];
                            spriteFrame = new int[50];
                            
                        	// The hero sheet is 8 columns by 3 rows, giving 24 frames. The target,
                        	// ball and pickup sheets each have 3 frames in one row.
                        	hero = makeSprite(this.images[1], 8, 3);
                        	heroHalfW = hero.getWidth() / 2;
                        	heroHalfH = hero.getHeight() / 2;
                        	// heroSize, a third of the hero's height, sets the size of the small
                        	// collision box at the hero's feet and the depth offset used for draw
                        	// order.
                        	heroSize = hero.getHeight() / 3;
                        	target = makeSprite(this.images[2], 3, 1); 
                        	targetHalfW = target.getWidth() / 2;
                        	targetH = target.getHeight();
                        	targetHalfH = target.getHeight() / 2;
                        	ball = makeSprite(this.images[3], 3, 1);
                        	ballW = ball.getWidth();
                        	ballHalfW = ball.getWidth() / 2;
                        	ballHalfH = ball.getHeight() / 2;
                        	pickup = makeSprite(this.images[4], 3, 1);
                        	pickupHalfW = pickup.getWidth() / 2;
                        	pickupHalfH = pickup.getHeight() / 2;
                        	block = makeSprite(this.images[6], 1, 1);

                            // The block height is looked up from the block image's width. For
                            // example, width 16 gives 13, and widths outside the table give 8.
                            switch(blockWidth = block.getWidth()) {
                            case 9:
                            	blockHeight = 5;
                            	break;
                            case 11:
                                blockHeight = 8;
                                break;
                            case 16:
                                blockHeight = 13;
                                break;
                            case 27:
                                blockHeight = 20;
                                break;
                            default:
                            	blockHeight = 8;
                            }
                            blockHitSize = blockWidth;
                        	
                        	heroWidth = hero.getWidth();
                            powerTimer = 0;
                            tileSize = this.images[5].getWidth();
                            heartWidth = this.images[7].getWidth();
                            scoreIconWidth = this.images[8].getWidth();
                            digitWidth = this.images[0].getWidth() / 10;
                            digitHeight = this.images[0].getHeight();
                        }
                        // Once loading is done, the remaining timer runs out and the menu opens.
                        // continue goes straight back to the loop test without updating lastTick
                        // or sleeping.
                        if (timer <= 0) {
                            this.enterMenu();
                            continue;
                        }
                        timer -= 30;
                        break;
                    default:
                        break;
                }
                lastTick = System.currentTimeMillis();
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }
        }

    }
    
    /**
     * Recomputes every key flag from one key code and the stored action, each one ANDed with
     * keyActive. Soft keys are matched on the absolute value of -6 and -7, so either sign matches.
     * The numeric diagonals are matched by key code only.
     */
    private void updateKeys(int keyCode) {
        softKeyLeft = Math.abs(keyCode) == Math.abs(-6) & this.keyActive;
        softKeyRight = Math.abs(keyCode) == Math.abs(-7) & this.keyActive;
        fireKey = this.keyActive && (keyCode == KEY_NUM5 || this.action == FIRE);
        leftKey = (keyCode == KEY_NUM4 || this.action == LEFT) & this.keyActive;
        rightKey = (keyCode == KEY_NUM6 || this.action == RIGHT) & this.keyActive;
        upKey = (keyCode == KEY_NUM2 || this.action == UP) & this.keyActive;
        downKey = (keyCode == KEY_NUM8 || this.action == DOWN) & this.keyActive;
        upLeftKey = keyCode == KEY_NUM1 & this.keyActive;
        upRightKey = keyCode == KEY_NUM3 & this.keyActive;
        downLeftKey = keyCode == KEY_NUM7 & this.keyActive;
        downRightKey = keyCode == KEY_NUM9 & this.keyActive;
    }
    
    /**
     * Consumes the current key: it resets the action, clears keyActive and recomputes all flags to
     * false, so later checks in the same event see nothing pressed.
     */
    private void clearAction() {
        this.action = 9999;
        this.keyActive = false;
        this.updateKeys(9999);
        this.repaint();
    }
    
    /**
     * Updates keyBits for play first, then runs two switches. The first drives menus, options,
     * instructions and pause. The second handles play and the interstitial screens once updateKeys
     * has been run again.
     */
    protected final void keyPressed(int keyCode) {
        this.keyActive = true;
        this.lastKey = keyCode;
        this.action = 9999;
        // Soft keys get no game action, so a soft key cannot also count as FIRE or a direction.
        if (Math.abs(this.lastKey) != Math.abs(-6) && Math.abs(this.lastKey) != Math.abs(-7)) {
            this.action = this.getGameAction(this.lastKey);
        }
        // A numeric diagonal sets its two direction bits and clears the two opposite ones, so
        // KEY_NUM9 leaves exactly DOWN and RIGHT held.
        if (keyCode == KEY_NUM9) {
        	keyBits = keyBits | DOWN_PRESSED | RIGHT_PRESSED;
        	keyBits &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM3) {
        	keyBits = keyBits | UP_PRESSED | RIGHT_PRESSED;
        	keyBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM7) {
        	keyBits = keyBits | DOWN_PRESSED | LEFT_PRESSED;
        	keyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM1) {
        	keyBits = keyBits | UP_PRESSED | LEFT_PRESSED;
        	keyBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode != KEY_NUM8 && this.action != DOWN) {
            if (keyCode != KEY_NUM2 && this.action != UP) {
                if (keyCode != KEY_NUM4 && this.action != LEFT) {
                    if (keyCode != KEY_NUM6 && this.action != RIGHT) {
                        if (keyCode == KEY_NUM5 || this.action == FIRE) {
                        	keyBits |= FIRE_PRESSED;
                        }
                    } else {
                    	keyBits |= RIGHT_PRESSED;
                    	keyBits &= ~LEFT_PRESSED;
                    }
                } else {
                	keyBits |= LEFT_PRESSED;
                	keyBits &= ~RIGHT_PRESSED;
                }
            } else {
            	keyBits |= UP_PRESSED;
            }
        } else {
        	keyBits |= DOWN_PRESSED;
        }

        this.keyActive = true;
        this.updateKeys(keyCode);
        switch(state) {
        case STATE_MENU:
            if (upKey) {
                // Without a save the cursor never goes above item 1, and moving up from item 1
                // wraps to the last item.
                if (menuIndex > (hasSave ? 0 : 1)) {
                    --menuIndex;
                } else {
                    menuIndex = this.menuItems.size() - 1;
                }

                this.clearAction();
                break;
            }

            if (downKey) {
                if (menuIndex < this.menuItems.size() - 1) {
                    ++menuIndex;
                } else {
                	// Wrapping down goes back to item 0 when a save exists, and to item 1
                	// otherwise.
                	menuIndex = hasSave ? 0 : 1;
                }

                this.clearAction();
                break;
            }

            if (fireKey) {
                // Item 0 loads the save. menuIndex stays 0, so none of the later branches run.
                if (menuIndex == 0) {
                    this.stopMusic();
                    this.loadGame();
                }

                if (menuIndex == 1) {
                    this.stopMusic();
                    level = 0;
                    this.startGame();
                } else if (menuIndex == 2) {
                	this.pageLines = null;
                	System.gc();

                    // loadTextFile leaves the decoded instructions in textBuffer, and the wrapping
                    // below reads them from there.
                    this.loadTextFile("/ins.d");
                    int rowHeight = lineHeight + 1;
                    // One row is reserved for the header and one for the tabs. For example,
                    // lineHeight 15 gives rowHeight 16, and (320 - 32) / 16 - 1 = 17 lines per
                    // page.
                    this.linesPerPage = (320 - rowHeight * 2) / rowHeight - 1;
                    char[] textChars = textBuffer.toString().toCharArray();
                    
                    // wrap the text into lines narrower than 214 pixels
                    Vector lines = new Vector();
                    int startIndex = 0;
                    int endIndex = 0;
                    int textLength = textChars.length;

                    // endIndex remembers the last space at which the line still fit under 214 px.
                    // When a word pushes the width to 214 or more, the line is cut at endIndex and
                    // restarts after it. A newline that does not fit is reprocessed through --i so
                    // that it can close the new line.
                    for(int i = 0; i < textLength; ++i) {
                        if (textChars[i] == 32 || textChars[i] == 10) {
                            if (font.charsWidth(textChars, startIndex, i - startIndex) < 214) {
                                if (textChars[i] == 10) {
                                	lines.addElement(new String(textChars, startIndex, i - startIndex));
                                    endIndex = i + 1;
                                    startIndex = i + 1;
                                } else {
                                    endIndex = i;
                                }
                            } else {
                            	lines.addElement(new String(textChars, startIndex, endIndex - startIndex));
                                startIndex = endIndex + 1;
                                endIndex = i;
                                if (textChars[i] == 10) {
                                    --i;
                                }
                            }
                        }
                    }
                    
                    // A tail that is too wide is split once at the last space that fit.
                    if (startIndex < textLength) {
                        if (font.charsWidth(textChars, startIndex, textChars.length - startIndex) < 214) {
                        	lines.addElement(new String(textChars, startIndex, textLength - startIndex));
                        } else {
                        	lines.addElement(new String(textChars, startIndex, endIndex - startIndex));
                        	lines.addElement(new String(textChars, endIndex + 1, textChars.length - endIndex - 1));
                        }
                    }

                    System.gc();
                    this.pageLines = lines;
                    // This is a ceiling division. For example, 40 lines at 17 per page gives 40 /
                    // 17 = 2, plus 1 for the remainder of 6, so 3 pages.
                    this.pageCount = this.pageLines.size() / this.linesPerPage + (this.pageLines.size() % this.linesPerPage > 0? 1 : 0);
                    this.pageIndex = 0;
                    state = STATE_INSTRUCTIONS;
                } else if (menuIndex == 3) {
                    state = STATE_OPTIONS;
                } else if (menuIndex == 4) {
                    // state 0 matches no case, so the canvas stops ticking and painting game
                    // screens while the Menu object is the current display.
                    state = 0;
                    this.createMenu();
                    Display.getDisplay(Midlet.instance).setCurrent(this.menu);
                    this.menu.refresh();
                    Thread.yield();
                } else if (menuIndex == 5) {
                    state = 0;
                    Midlet.quit();
                }

                // Menu choices that switched the display away leave state at 0 and skip
                // clearAction.
                if (state != 0) {
                    this.clearAction();
                }
            }
            break;
        // The option rows are 0 vibration, 1 music on/off, 2 music volume, 3 sound on/off and 4
        // sound volume. Right and left change the selected row. Fire only toggles rows 0, 1 and 3.
        case STATE_OPTIONS:
        case STATE_PAUSED_OPTIONS:
            if (upKey) {
                if (optionIndex > 0) {
                    --optionIndex;
                } else {
                    optionIndex = 4;
                }

                this.clearAction();
            }

            if (downKey) {
                if (optionIndex < 4) {
                    ++optionIndex;
                } else {
                    optionIndex = 0;
                }

                this.clearAction();
            }

            if (rightKey) {
                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    if (!musicOn) {
                        this.stopMusic();
                    } else if (state != STATE_PAUSED_OPTIONS) {
                        this.startMenuMusic();
                    }
                }

                if (optionIndex == 2) {
                    if (musicVolume < 100) {
                        // The volume moves in steps of 5 and is capped at 100. The cap only holds
                        // exactly if the value started at a multiple of 5.
                        musicVolume = (byte)(musicVolume + 5);
                    }

                    this.setMusicVolume(musicVolume);
                }

                if (optionIndex == 3) {
                    soundOn = !soundOn;
                    // resetSound plays the bonus sound as a sample of the new setting; it also
                    // stops the music.
                    this.resetSound();
                }

                if (optionIndex == 4) {
                    if (sfxVolume < 100) {
                        sfxVolume = (byte)(sfxVolume + 5);
                    }

                    this.resetSound();
                }

                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                    if (vibrateOn) {
                        // A short vibration confirms that vibration has been switched on.
                        // vibrate() does nothing when it is off.
                        vibrate(200);
                    }
                }

                this.clearAction();
            }

            if (leftKey) {
                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    if (!musicOn) {
                        this.stopMusic();
                    } else if (state != STATE_PAUSED_OPTIONS) {
                        this.startMenuMusic();
                    }
                }

                if (optionIndex == 2) {
                    if (musicVolume > 0) {
                        musicVolume = (byte)(musicVolume - 5);
                    }

                    this.setMusicVolume(musicVolume);
                }

                if (optionIndex == 3) {
                    soundOn = !soundOn;
                }

                if (optionIndex == 4) {
                    if (sfxVolume > 0) {
                        sfxVolume = (byte)(sfxVolume - 5);
                    }

                    this.resetSound();
                }

                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                }

                this.clearAction();
            }

            if (fireKey) {
                if (optionIndex == 0) {
                    vibrateOn = !vibrateOn;
                    if (vibrateOn) {
                        vibrate(200);
                    }
                }

                if (optionIndex == 1) {
                    musicOn = !musicOn;
                    if (!musicOn) {
                        this.stopMusic();
                    } else if (state != STATE_PAUSED_OPTIONS) {
                        this.startMenuMusic();
                    }
                }

                if (optionIndex == 3) {
                    soundOn = !soundOn;
                }

                this.clearAction();
            }

            // left soft key discards the changes, right soft key keeps them
            if (softKeyLeft) {
                // The music is stopped first so that enterMenu's startMenuMusic restarts it only
                // if the reloaded setting has music on.
                this.stopMusic();
                this.loadSettings();
                if (state == STATE_OPTIONS) {
                    menuIndex = 3;
                    this.enterMenu();
                }

                if (state == STATE_PAUSED_OPTIONS) {
                    this.pauseGame();
                }

                this.clearAction();
            }

            if (softKeyRight) {
                saveSettings();
                if (state == STATE_OPTIONS) {
                    menuIndex = 3;
                    this.enterMenu();
                }

                if (state == STATE_PAUSED_OPTIONS) {
                    this.pauseGame();
                }
            }
        	break;
        // Down and up turn pages within range. Fire or the left soft key returns to the menu with
        // the cursor on item 2.
        case STATE_INSTRUCTIONS:
            if (downKey) {
                if (this.pageIndex < this.pageCount - 1) {
                    ++this.pageIndex;
                    this.clearAction();
                }
            } else if (upKey) {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                    this.clearAction();
                }
            } else if (fireKey || softKeyLeft) {
                menuIndex = 2;
                this.enterMenu();
                this.clearAction();
            }
            break;
        case STATE_PAUSE:
            // The pause menu wraps in both directions over all of its items; no item is hidden.
            if (upKey) {
                if (menuIndex > 0) {
                    --menuIndex;
                } else {
                    menuIndex = this.pauseMenuItems.size() - 1;
                }

                this.clearAction();
            }

            if (downKey) {
                if (menuIndex < this.pauseMenuItems.size() - 1) {
                    ++menuIndex;
                } else {
                	menuIndex = 0;
                }

                this.clearAction();
            }

            if (fireKey) {
                // Item 0 resumes play, 1 starts over from level 0, 2 opens the options over the
                // game, and 3 saves and returns to the main menu.
                if (menuIndex == 0) {
                    state = STATE_PLAY;
                    this.repaint();
                }

                if (menuIndex == 1) {
                    System.gc();
                    level = 0;
                    this.startGame();
                    this.repaint();
                }

                if (menuIndex == 2) {
                    state = STATE_PAUSED_OPTIONS;
                    this.repaint();
                }

                if (menuIndex == 3) {
                    this.saveGame();
                    System.gc();
                    this.stopMusic();
                    this.enterMenu();
                    // Set after enterMenu, so the cursor rests on item 0 whenever the save just
                    // written can be found.
                    menuIndex = hasSave ? 0 : 1;
                }

                this.clearAction();
            }
            break;
        default:
            break;
        }

        // in-game key handling
        this.updateKeys(keyCode);
        switch(state) {
        case Game.STATE_PLAY:
            // Either soft key pauses the game during play.
            if(softKeyLeft || softKeyRight) {
                this.pauseGame();
                return;
            }
            break;
        case Game.STATE_LEVEL_COMPLETE:
            // The right soft key or fire starts the next level; level was already increased when
            // the level was completed.
            if(softKeyRight || fireKey) {
                this.beginLevel();
                this.repaint();
                return;
            }
            break;
        case Game.STATE_LEVEL_LOST:
            if(fireKey) {
                // After a lost life the level is rebuilt, with hitsLeft reset and new positions
                // for the hero, ball and targets. Score and lives are kept, and play resumes
                // without the ready screen.
                this.setupLevel();
                state = Game.STATE_PLAY;
                this.clearAction();
                return;
            }
            break;
        case Game.STATE_LEVEL_READY:
            if(fireKey) {
                state = Game.STATE_PLAY;
                this.clearAction();
                return;
            }
            break;
        case Game.STATE_LOSE:
            // On game over the right soft key builds the Menu. When menu.qualifies(score) is true,
            // a row for the score is added, the cursor is placed on it, the menu is put in
            // Menu.STATE_NAME and shown. Otherwise the menu is dropped.
            if(softKeyRight) {
                System.gc();
                this.createMenu();
                if(this.menu.qualifies(score)) {
                    if(this.menu.qualifies(score)) {
                        this.menu.setSelection(0);
                        this.menu.addEntry(-1, this.menu.category, "", score, true, false);
                        this.menu.moveCursor(this.menu.scores[this.menu.page][this.menu.row], this.menu.times[this.menu.page][this.menu.row], 0);
                        this.menu.state = Menu.STATE_NAME;
                    }

                    Display.getDisplay(Midlet.instance).setCurrent(this.menu);
                    this.menu.refresh();
                    Thread.yield();
                } else {
                    this.menu = null;
                    System.gc();
                }

                // The canvas returns to the main menu either way, so it is ready when the Menu
                // screen hands control back through show().
                this.enterMenu();
                menuIndex = hasSave ? 0 : 1;
            }
            break;
        default:
            break;
        }

    }
    
    /**
     * Clears the keyBits that the matching press set. A released numeric diagonal clears both of
     * its bits.
     */
    protected final void keyReleased(int keyCode) {
        this.action = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            this.action = this.getGameAction(keyCode);
        }

        if (keyCode == KEY_NUM9) {
        	keyBits = keyBits & ~DOWN_PRESSED & ~RIGHT_PRESSED;
            this.keyActive = false;
        } else if (keyCode == KEY_NUM3) {
        	keyBits = keyBits & ~UP_PRESSED & ~RIGHT_PRESSED;
            this.keyActive = false;
        } else if (keyCode == KEY_NUM7) {
        	keyBits = keyBits & ~DOWN_PRESSED & ~LEFT_PRESSED;
            this.keyActive = false;
        } else if (keyCode == KEY_NUM1) {
        	keyBits = keyBits & ~UP_PRESSED & ~LEFT_PRESSED;
            this.keyActive = false;
        } else {
            if (keyCode != KEY_NUM8 && this.action != DOWN) {
                if (keyCode != KEY_NUM2 && this.action != UP) {
                    if (keyCode != KEY_NUM4 && this.action != LEFT) {
                        if (keyCode != KEY_NUM6 && this.action != RIGHT) {
                            if (keyCode == KEY_NUM5 || this.action == FIRE) {
                            	keyBits &= ~FIRE_PRESSED;
                            }
                        } else {
                        	keyBits &= ~RIGHT_PRESSED;
                        }
                    } else {
                    	keyBits &= ~LEFT_PRESSED;
                    }
                } else {
                	keyBits &= ~UP_PRESSED;
                }
            } else {
            	keyBits &= ~DOWN_PRESSED;
            }

            this.keyActive = false;
        }

        switch(state) {
        // Releasing fire during the intro or loading sets timer to 0. The next tick then moves on;
        // in loading this happens once the images are in.
        case STATE_INTRO1:
        case STATE_INTRO2:
        case STATE_LOADING:
            this.keyActive = true;
            this.updateKeys(keyCode);
            if (fireKey) {
                timer = 0;
            }
            break;
        // The first screen. The key with code -7 turns both sound and music off, and -6 turns both
        // on; the choice is saved and the intro begins. This is where the tick thread is created
        // and started.
        case STATE_SOUND_QUESTION:
            if(Math.abs(keyCode) == Math.abs(-7)) {
                musicOn = soundOn = false;
                saveSettings();
                state = Game.STATE_INTRO1;
            }

            if(Math.abs(keyCode) == Math.abs(-6)) {
                musicOn = soundOn = true;
                saveSettings();
                state = Game.STATE_INTRO1;
            }

            this.clearAction();
            if(state == Game.STATE_INTRO1) {
                this.thread = new Thread(this);
                this.thread.start();
            }
            break;
        default:
            break;
        }

        // After a release keyActive is usually false, so this clears all key flags. The intro and
        // loading states set it back to true first, so their flags stay set.
        this.updateKeys(keyCode);
    }
    
    /**
     * Quicksort, ascending by depth z over the inclusive range low to high. Every swap moves all
     * five parallel arrays together, so each sprite keeps its own position and frame.
     */
    private static void sortSprites(Sprite[] sprites, int[] x, int[] y, int[] z, int[] frame, int low, int high) {
    	int i = low;
        int j = high;
        
        if (high <= low) {
        	return;
        }
        
        // The pivot is the depth value at the middle index, read before any swaps.
        int zmid = z[(low + high) / 2];
        while (i <= j) {
            while (i < high && z[i] < zmid) {
                ++i;
            }

            while (j > low && z[j] > zmid) {
                --j;
            }

            if (i <= j) {
            	Sprite tempSprite = sprites[i];
                sprites[i] = sprites[j];
                sprites[j] = tempSprite;
                int temp = x[i];
                x[i] = x[j];
                x[j] = temp;
                temp = y[i];
                y[i] = y[j];
                y[j] = temp;
                temp = z[i];
                z[i] = z[j];
                z[j] = temp;
                temp = frame[i];
                frame[i] = frame[j];
                frame[j] = temp;
                ++i;
                --j;
            }
        }

        // Each side is recursed into only if it still holds two or more entries.
        if (low < j) {
            sortSprites(sprites, x, y, z, frame, low, j);
        }

        if (i < high) {
            sortSprites(sprites, x, y, z, frame, i, high);
        }
    }
    
    /**
     * Soft-key label tab, 96 px wide along the bottom edge: at x 0 on the left, or at x 144 (240 -
     * 96) on the right. The text is lowercased and centred within the tab's clip.
     */
    private void drawTab(Graphics g, String text, boolean leftTab) {
        int h = lineHeight + 2;
        int x = leftTab ? 0 : 144;
        g.setClip(0, 0, 240, 320);
        g.setColor(16730112);
        g.fillRect(x, 320 - h, 96, h);
        g.setClip(x, 320 - h, 96, h);
        g.setColor(16777215);
        drawCentered(text.toLowerCase(), 320 - h + 3, g);
        g.setColor(0);
        g.drawRect(x, 320 - h, 95, h - 1);
    }

    private void drawBackTab(Graphics g) {
        this.drawTab(g, loadText("16"), true);
    }
    
    /**
     * A full-width strip across the vertical centre of the screen with lowercased text centred on
     * it, used for level messages.
     */
    private void drawBanner(Graphics g, String text) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16730112);
        g.fillRect(0, (320 - lineHeight) / 2 - 1, 240, lineHeight + 2);
        g.setColor(16777215);
        drawCentered(text.toLowerCase(), (320 - lineHeight) / 2, g);
        g.setColor(0);
        g.drawRect(0, (320 - lineHeight) / 2 - 1, 239, lineHeight + 2);
    }
    
    /**
     * Sets panelX and panelWidth, which the panel and row drawers read afterwards. The pause menu
     * does not call this, so it relies on the values stored here earlier.
     */
    private void drawBackground(Graphics g) {
    	this.panelX = 40;
    	this.panelWidth = this.panelX << 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(2056969);
        g.fillRect(0, 0, 240, 320);
        if (logo != null) {
            g.drawImage(logo, 120, 160, 3);
        }
    }
    
    /**
     * Draws a header label as ":" + LABEL followed by 48 colons. The clip set to the panel's width
     * cuts off the trailing colons at its right edge.
     */
    private void drawPanelText(Graphics g, String label, int y, int panelX, int panelWidth) {
        g.setClip(panelX, 0, panelWidth, 320);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(label.toUpperCase());
        
        for (int i = 0; i < 48; ++i) {
            textBuffer.append(":");
        }

        g.setColor(7325243);
        g.setFont(font);
        drawLeftText(textBuffer.toString(), y + 3, g);
    }
    
    private void drawHeader(Graphics g, String text, int y) {
        this.drawPanelText(g, text, y, this.panelX, 240 - this.panelWidth);
    }
    
    /**
     * Draws one menu row across the panel. Only the fill colour marks the selected row; the
     * outline and the lowercased centred text are the same either way.
     */
    private void drawRow(Graphics g, String text, int y, boolean selected) {
        if (selected) {
            g.setColor(16730112);
            g.fillRect(this.panelX, y - 1, 240 - this.panelWidth, lineHeight + 1);
            g.setColor(16777215);
        } else {
            g.setColor(7325243);
            g.fillRect(this.panelX, y - 1, 240 - this.panelWidth, lineHeight + 1);
            g.setColor(16777215);
        }

        drawCentered(text.toLowerCase(), y + 2, g);
        g.setColor(2056969);
        g.drawRect(this.panelX, y - 1, 240 - this.panelWidth, lineHeight + 1);
    }
    
    /**
     * Draws a row with a left-aligned label and a right-aligned value. The clip is set again
     * before the value because drawLeftText leaves it unchanged but the value needs the same panel
     * bounds.
     */
    private void drawRowWithValue(Graphics g, String label, String value, int y, boolean selected) {
        g.setClip(this.panelX, 0, 240 - this.panelWidth, 320);
        g.setColor(16777215);
        if (selected) {
            g.setColor(16730112);
            g.fillRect(this.panelX, y - 1, 240 - this.panelWidth, lineHeight + 1);
            g.setColor(16777215);
        }

        drawLeftText(label.toLowerCase(), y + 2, g);
        g.setClip(this.panelX, 0, 240 - this.panelWidth, 320);
        drawRightText(value.toLowerCase(), y + 2, g);
        g.setColor(2056969);
        g.drawRect(this.panelX, y - 1, 240 - this.panelWidth, lineHeight + 1);
        g.setColor(16777215);
    }
    
    /**
     * The options panel is drawn with the soft-key tabs, a shadow offset 4 px right and down, a
     * header row and the five setting rows.
     */
    private void drawOptions(Graphics g) {
        int rowHeight = lineHeight + 1;
        this.drawBackTab(g);
        this.drawTab(g, loadText("15"), false);
        g.setClip(this.panelX, 0, 240 - this.panelX, 320);
        // Six rows: one header and five settings.
        int h = 6 * rowHeight;
        int y = (320 - h) / 2;
        g.setColor(0);
        g.fillRect(this.panelX, y, 240 - this.panelWidth + 4, h + 4);
        g.setColor(7325243);
        g.fillRect(this.panelX, y, 240 - this.panelWidth, h);
        g.setColor(2056969);
        g.fillRect(this.panelX, y, 240 - this.panelWidth, rowHeight);
        this.drawHeader(g, loadText("4"), y);
        int rowY = y + rowHeight;
                
        g.setColor(61440);
        this.getWidth();
        this.getWidth();
        // Row k is selected when its rowY lies between highlightY and highlightY + rowHeight. Row
        // optionIndex has rowY = highlightY + 1; the row above is rowHeight too high and the row
        // below is past the upper limit, so exactly one row lights.
        int highlightY = rowY + optionIndex * rowHeight - 1;
        g.setColor(16777215);
        
        this.drawRowWithValue(g, loadText("10"), vibrateOn ? loadText("17") : loadText("18"), rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);        
        rowY = rowY + rowHeight;
        this.drawRowWithValue(g, loadText("11"), musicOn ? loadText("17") : loadText("18"), rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        rowY = rowY + rowHeight;
        this.drawRowWithValue(g, loadText("12"), musicVolume + "%", rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        rowY = rowY + rowHeight;
        this.drawRowWithValue(g, loadText("13"), soundOn ? loadText("17") : loadText("18"), rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        rowY = rowY + rowHeight;
        this.drawRowWithValue(g, loadText("14"), sfxVolume + "%", rowY, rowY >= highlightY && rowY <= highlightY + rowHeight);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.drawRect(this.panelX, y, 240 - this.panelWidth + 4, h + 4);
    }
    
    /**
     * Puts the sprite in the first null slot and its values in the first -1979 slot of each int
     * array. As long as drawGame clears everything beforehand, all five arrays fill from index 0
     * in step.
     */
    private void addSprite(Sprite sprite, int x, int y, int z, int frame) {
		for(int i = 0; i < this.sprites.length; ++i) {
			if(this.sprites[i] == null) {
				this.sprites[i] = sprite;
				break;
			}
		}
    	   
		fillSlot(spriteX, x);
		fillSlot(spriteY, y);
		fillSlot(spriteDepth, z);
		fillSlot(spriteFrame, frame);
    }
    
    private void drawGame(Graphics g) {
        // Centres the digit strip vertically in the top bar.
        int topOffset = (topBarHeight - digitHeight) / 2;
    	if(redrawTop) {
    		g.setClip(0, 0, 240, topBarHeight);
    		g.setColor(9825372);
    		g.fillRect(0, 0, 240, topBarHeight);
    		g.setColor(12345092);
    		g.fillRect(0, 0, 240, 1);
    		g.fillRect(0, topBarHeight - 1, 240, 1);
    		g.setColor(217964405);
    		g.fillRect(0, 1, 240, 1);
            
    		// Lives are drawn left to right, one icon per life with 1 px between icons.
    		for(int i = 0; i < lives; ++i) {
    			g.drawImage(this.images[7], heartWidth / 2 + i * (heartWidth + 1), topBarHeight / 2, 3);
    		}

    		// The hit counter begins 9 digit widths from the right edge, with its icon drawn just
    		// to its left.
    		int x = 240 - 9 * digitWidth;
    		g.drawImage(this.images[8], x - scoreIconWidth, topBarHeight / 2, 3);
    		textBuffer.setLength(0);
    		textBuffer.append(hitsLeft);
            int length;
    		// Pads the count to two digits, so 7 becomes "07"; insert(0, 0) inserts the int 0 as
    		// the character '0'.
    		if ((length = textBuffer.length()) < 2) {
    			for(int pos = 2 - length; --pos >= 0;) {
    				textBuffer.insert(0, 0);
    			}
    		}

            this.drawDigits(textBuffer.toString(), x, topOffset, g);
    		textBuffer.setLength(0);
    		textBuffer.append(score);
    		// The score is right-aligned with one digit width of margin. A 3-digit score starts at
    		// 240 - 4 × digitWidth.
    		int scoreX = 240 - (textBuffer.length() + 1) * digitWidth;
            this.drawDigits(textBuffer.toString(), scoreX, topOffset, g);
    		redrawTop = false;
    	}
        
    	if (powerTimer > 0) {
            g.setColor(3026478);
            g.fillRect(0, 0, 240, 1);
            g.setColor(4259648);
    		// Fixed-point width: powerTimer × 65536 / 51200 × 61440 >> 16. At 200 this is 13107200
    		// / 51200 = 256, and 256 × 61440 >> 16 = 240, the full width. At 100 it gives 120.
    		g.fillRect(0, 0, (powerTimer << 8 << 8) / 51200 * 61440 >> 8 >> 8, 1);
        }

        // Tiles the background below the top bar. The clip keeps the tiles from covering the bar,
        // which is only redrawn when redrawTop is set.
        g.setClip(0, topBarHeight, 240, 320);
        for (int x = 0; x < 240; x += tileSize) {
            for (int y = 0; y < 320; y += tileSize) {
                g.drawImage(this.images[5], x, y, 20);
            }
        }
        
    	// Draw Particles
        for(int pidx = 0; pidx < particleX.length; ++pidx) {
    	 // Particles are drawn before the sprites, so sprites cover them.
    	 if(particleX[pidx] != -1979) {
    		g.setColor(particleColor[pidx]);
    		int halfSize = particleSize[pidx] / 2;
            g.fillRect(particleX[pidx] - halfSize, particleY[pidx] - halfSize, particleSize[pidx], particleSize[pidx]);
    	 }
        }

        // draw sprites
        Sprite[] sprites = this.sprites;
        
        // The draw list is rebuilt from scratch each frame, because objects appear, move and
        // disappear between frames.
        for(int idx = 0; idx < sprites.length; ++idx) {
            sprites[idx] = null;
        }

        clearArray(this.spriteX);
        clearArray(this.spriteY);
        clearArray(this.spriteDepth);
        clearArray(this.spriteFrame);
        
        // Each block's depth is its top plus blockWidth, so a sprite whose own depth is greater is
        // painted after the block and overlaps it.
        for(int idx = 29; idx >= 0; --idx) {
     	   if(blockX[idx] != -1979) {
     		  this.addSprite(block, blockX[idx], blockY[idx], blockY[idx] + blockWidth, 0);
     	   }
        }
        
        if(pickupX != -1979) {
            this.addSprite(pickup, pickupX - pickupHalfW, pickupY - pickupHalfH, pickupY + pickupHalfH, pickup.getFrame());
        }
        
        this.addSprite(ball, ballX - ballHalfW, ballY - ballHalfH, ballY + ballHalfH, ball.getFrame());
        // The hero's depth is its centre plus 2 × heroSize, close to its feet, so the hero passes
        // in front of or behind blocks and targets by where it stands.
        this.addSprite(hero, heroX - heroHalfW, heroY - heroHalfH, heroY + (heroSize << 1), hero.getFrame());
        int targetFrame = 0;
        
        // Under a shield the targets use frame 1, and in the last 50 ticks they alternate between
        // frames 0 and 1. Under double points they use frame 2, and in the last 50 ticks they
        // alternate between 0 and 2. Other powers leave frame 0.
        if (powerTimer > 0) {
           if (powerType == POWER_SHIELD) {
              targetFrame = 1;
              if (powerTimer <= 50) {
                  targetFrame = powerTimer % 2;
              }
           }

           if (powerType == POWER_DOUBLE_POINTS) {
              targetFrame = 2;
              if (powerTimer <= 50 && (targetFrame = powerTimer % 2) == 1) {
                  targetFrame = 2;
              }
           }
        }

        for(int idx = targetX.length - 1; idx >= 0; --idx) {
     	   if(targetX[idx] != -1979) {
     		  this.addSprite(target, targetX[idx] - targetHalfW, targetY[idx] - targetHalfH, targetY[idx] + targetH, targetFrame);
     	   }
        }
        
        // paint back to front by depth
        sortSprites(this.sprites, this.spriteX, this.spriteY, this.spriteDepth, this.spriteFrame, 0, countNonNull(this.sprites) - 1);

        // The i-th non-null sprite and the i-th non-empty value of each array belong together,
        // because addSprite keeps them packed and aligned.
        int spriteCount = countNonNull(this.sprites);
        for(int i = 0; i < spriteCount; ++i) {
            Sprite s = null;
            int seen = 0;
            for(int j = 0; j < sprites.length; ++j) {
                if(sprites[j] != null) {
                    if(seen == i) {
                        s = sprites[j];
                        break;
                    }
                    ++seen;
                }
            }

            s.setPosition(itemAt(this.spriteX, i), itemAt(this.spriteY, i));
            s.setFrame(itemAt(this.spriteFrame, i));
            s.paint(g);
        }

        // For the first 40 ticks of a power, its label rises above the spot where the pickup was.
        // At powerTimer 200, rise is 0; at 160 it is (40 - 0) / 2 = 20 px.
        if (powerTimer > 0 && powerTimer >= 160) {
        	g.setClip(0, 10, 240, 320);
            int rise = (40 - (powerTimer - 160)) / 2;
            if (powerType == POWER_FROZEN) {
                g.setColor(2064159);
                g.drawString(loadText("30"), pickupRect.x - 5, pickupRect.y - rise, 20);
            }
            if (powerType == POWER_SHIELD) {
                g.setColor(2064159);
                g.drawString(loadText("31"), pickupRect.x - 5, pickupRect.y - rise, 20);
            }
            if (powerType == POWER_DOUBLE_POINTS) {
                g.setColor(16711680);
                g.drawString(loadText("32"), pickupRect.x - 5, pickupRect.y - rise, 20);
            }
            if (powerType == POWER_SPEED) {
                g.setColor(16711680);
                g.drawString(loadText("33"), pickupRect.x - 5, pickupRect.y - rise, 20);
            }
        }
    }
    
    /**
     * Runs three switches in turn. The first draws the play field and any banner over it. The
     * second draws menu, options, instructions and pause panels. The third draws the full-screen
     * intro, loading and sound-question screens.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        switch(state) {
		case STATE_PLAY:
		case STATE_PAUSE:
		case STATE_PAUSED_OPTIONS:
		    this.drawGame(g);
		    break;
        case STATE_LEVEL_COMPLETE: {
            this.drawGame(g);
            g.setClip(0, 0, 240, 320);
            g.setColor(7829367);
            g.fillRect(0, (320 - lineHeight) / 2 - 1, 240, lineHeight + 2);
            g.setColor(16777215);
            this.drawBanner(g, this.loadText("22"));
            // Set when finishing the level added a life.
            if (showLifeMessage) {
                this.drawRow(g, this.loadText("34"), 160 + lineHeight + 5, false);
            }
            g.setColor(16777215);
        	break; }
        case STATE_LEVEL_LOST:
            this.drawGame(g);
            this.drawBanner(g, this.loadText("29"));
            break;
        case STATE_LEVEL_READY:
            this.drawGame(g);
            this.drawBanner(g, this.loadText("21"));
            break;
        case STATE_LOSE:
        	this.drawGame(g);
        	g.setClip(0, 0, 240, 320);
    		this.drawBanner(g, this.loadText("23"));
    		textBuffer.setLength(0);
    		textBuffer.append(this.loadText("3"));
            this.drawTab(g, textBuffer.toString().toLowerCase(), false);
            break;
        default:
            break;
    	}

        switch(state) {
        // The panel holds a header row plus one row per item; the row for item 0 is dropped when
        // there is no save.
        case STATE_MENU: {
            this.drawBackground(g);
        	int size = this.menuItems.size();
            int rowHeight = lineHeight + 1;
            int full = size * rowHeight + rowHeight;
            int h = full - (hasSave ? 0 : rowHeight);
            int top = (320 - h) / 2;
            
            g.setColor(0);
            g.fillRect(this.panelX, top, 240 - this.panelWidth + 4, h + 4);
            g.setColor(7325243);
            g.fillRect(this.panelX, top, 240 - this.panelWidth, h);
            g.setColor(2056969);
            g.fillRect(this.panelX, top, 240 - this.panelWidth, rowHeight);
            this.drawHeader(g, "MENU", top);
            int y = top + rowHeight;
            g.setClip(0, 0, 240, 320);
            
            for(int i = 0; i < size; ++i) {
                // Item 0 is skipped without using up a row when there is no save, so the visible
                // items stay packed.
                if(i >= (hasSave ? 0 : 1)) {
                    this.drawRow(g, this.menuItems.elementAt(i).toString(), y + 1, i == menuIndex);
                    y = y + rowHeight;
                }
            }
        	g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawRect(this.panelX, top, 240 - this.panelWidth + 4, h + 4);
        	break; }
        case STATE_OPTIONS:
            this.drawBackground(g);
            this.drawOptions(g);
            break;
        case STATE_INSTRUCTIONS: {
            this.drawBackground(g);
        	// The first line shown is pageIndex × linesPerPage. A short last page shrinks the
        	// panel to fit its lines plus the header.
        	int first = this.pageIndex * this.linesPerPage;
            int size = this.pageLines.size();
            int rowHeight = lineHeight + 1;
            int h = (this.linesPerPage + 1) * rowHeight + 2;
            int remaining;
            if ((remaining = size - first) < this.linesPerPage) {
                h = (remaining + 1) * rowHeight;
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(10, 5, 224, h + 4);
            g.setColor(7325243);
            g.fillRect(10, 5, 220, h);
            g.setColor(2056969);
            g.fillRect(10, 5, 220, rowHeight);
            this.drawPanelText(g, this.loadText("5"), 5, 10, 220);
            
            int y = rowHeight + 5;
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);

            for(int i = first; i < size && i < first + this.linesPerPage; ++i) {
                String line = (String)this.pageLines.elementAt(i);
                drawCentered(line, y + (i - first) * rowHeight, g);
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawRect(10, 5, 224, h + 4);
            this.drawBackTab(g);
            // The page counter, such as "2/3", appears in the right tab only when there is more
            // than one page.
            if (this.pageCount > 1) {
                textBuffer.setLength(0);
                textBuffer.append(this.pageIndex + 1);
                textBuffer.append("/");
                textBuffer.append(this.pageCount);
                this.drawTab(g, textBuffer.toString(), false);
            }
        	break; }
        case STATE_PAUSE: {
            // One extra row is counted for the header, so the panel height covers the header plus
            // all four items.
            int itemCount = this.pauseMenuItems.size() + 1;
            int rowHeight = lineHeight + 1;
            int h = itemCount * rowHeight;
            int top = (320 - h) / 2;
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(this.panelX, top, 240 - this.panelWidth + 4, h + 4);
            g.setColor(7325243);
            g.fillRect(this.panelX, top, 240 - this.panelWidth, h);
            g.setColor(2056969);
            g.fillRect(this.panelX, top, 240 - this.panelWidth, rowHeight);
            this.drawHeader(g, this.loadText("1"), top);
            int y = top + rowHeight;

            for(int i = 0; i < itemCount - 1; ++i) {
                this.drawRow(g, this.pauseMenuItems.elementAt(i).toString(), y, i == menuIndex);
                y = y + rowHeight;
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawRect(this.panelX, top, 240 - this.panelWidth + 4, h + 4);
        	break; }
        case STATE_PAUSED_OPTIONS:
            this.drawOptions(g);
            break;
        default:
            break;
        }

        switch(state) {
        case STATE_INTRO1:
        case STATE_INTRO2:
            g.setColor(0);
        	g.fillRect(0, 0, 240, 320);
            if (logo != null) {
            	g.drawImage(logo, 120, 160, 3);
            }
        	break;
        case STATE_LOADING:
            g.setColor(6488113);
        	g.fillRect(0, 0, 240, 320);
            if (logo != null) {
            	g.drawImage(logo, 120, 160, 3);
            }

            // The bar is shown while loadIndex < imageCount - 1, so it disappears once the last
            // image starts loading.
            if (imageCount > 0 && loadIndex < imageCount - 1) {
                g.setColor(2056969);
                g.fillRect(0, 320 - lineHeight - 2, 240, lineHeight + 2);
                // Fixed-point fraction of 240 px. With 9 images and loadIndex 4: (4 << 16) / (8 <<
                // 8) = 128, then 128 × 61440 >> 16 = 120, half the width.
                int filledWidth = (loadIndex << 8 << 8) / (imageCount - 1 << 8) * 61440 >> 8 >> 8;
                g.setColor(16730112);
                g.fillRect(0, 320 - lineHeight - 2, filledWidth, lineHeight + 2);
                g.setColor(16777215);
                // The label is drawn once over the whole bar and again clipped to the filled part.
                drawCenteredIn(this.loadText("2"), 320 - lineHeight - 1, g, this);
                g.setClip(0, 0, filledWidth, 320);
                g.setColor(16777215);
                drawCenteredIn(this.loadText("2"), 320 - lineHeight - 1, g, this);
                g.setColor(0);
                g.drawRect(0, 320 - lineHeight - 2, 240, lineHeight + 2);
            }
        	break;
        // The question text is centred; the labels for the two soft keys sit in the bottom corners
        // above those keys.
        case STATE_SOUND_QUESTION:
            g.setColor(0);
        	g.fillRect(0, 0, 240, 320);
        	g.setColor(16777215);
            drawCentered(this.loadText("25"), (320 - lineHeight) / 2, g);
        	textBuffer.setLength(0);
        	textBuffer.append(this.loadText("26"));
            drawLeftText(textBuffer.toString(), 320 - lineHeight - 1, g);
        	textBuffer.setLength(0);
        	textBuffer.append(this.loadText("27"));
            drawRightText(textBuffer.toString(), 320 - lineHeight - 1, g);
            break;
        default:
            break;
        }

    }
       
    /**
     * Sound on at 25, music on at 50 and vibration on; loadSettings falls back to these.
     */
    private static void setDefaults() {
        soundOn = true;
        sfxVolume = 25;
        musicOn = true;
        musicVolume = 50;
        vibrateOn = true;
    }
    
    /**
     * Reads the first record of store "A" as boolean, byte, boolean, byte, boolean, the same order
     * saveSettings writes. If anything fails, defaults are applied and a record is created only
     * when the store is empty.
     */
    private void loadSettings() {
        boolean recordsFound = true;

        try {
        	// Opening without create throws when the store does not exist yet, which sends the
        	// first run to the defaults.
        	recordStore = RecordStore.openRecordStore("A", false);
        	RecordEnumeration enumerator = recordStore.enumerateRecords(null, null, false);
        	int id = enumerator.nextRecordId();
        	byte[] data = recordStore.getRecord(id);
        	DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        	soundOn = input.readBoolean();
        	sfxVolume = input.readByte();
        	musicOn = input.readBoolean();
        	musicVolume = input.readByte();
        	vibrateOn = input.readBoolean();
        	recordStore.closeRecordStore();
        } catch (Exception e) {
            recordsFound = false;
        }

        if (!recordsFound) {
            setDefaults();
            try {
            	recordStore = RecordStore.openRecordStore("A", true);
                if (recordStore.getNumRecords() == 0) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(buffer);
                    output.writeBoolean(soundOn);
                    output.writeByte(sfxVolume);
                    output.writeBoolean(musicOn);
                    output.writeByte(musicVolume);
                    output.writeBoolean(vibrateOn);
                    recordStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Overwrites record 1. That is the id the first addRecord receives in a new store, so it
     * targets the record loadSettings created. Any failure is ignored.
     */
    private static void saveSettings() {
        try {
        	recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeBoolean(soundOn);
            output.writeByte(sfxVolume);
            output.writeBoolean(musicOn);
            output.writeByte(musicVolume);
            output.writeBoolean(vibrateOn);
            recordStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * The field order here must match readState exactly. Targets follow as a count and then four
     * ints for each live slot. Blocks are not written; setupLevel rebuilds them from the level.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(level);
        out.writeInt(hitsLeft);
        out.writeInt(heroX);
        out.writeInt(heroY);
        out.writeInt(lives);
        out.writeInt(score);
        out.writeInt(powerType);
        out.writeInt(powerTimer);
        out.writeInt(ballX);
        out.writeInt(ballY);
        out.writeInt(pickupX);
        out.writeInt(pickupY);
        out.writeInt(pickupType);
        out.writeInt(bonusValue);
        out.writeInt(pickupCooldown);
        out.writeUTF(saveText);
        
        int targetCount = 0;
        for(int i = 0; i < targetX.length; ++i) {
        	if(targetX[i] != -1979) {
        		++targetCount;
        	}
        }

        out.writeInt(targetCount);

        for (int i = 0; i < 100; ++i) {
            if (targetX[i] != -1979) {
                out.writeInt(targetX[i]);
                out.writeInt(targetY[i]);
                out.writeInt(targetDir[i]);
                out.writeInt(targetSpeed[i]);
            }
        }
    }
    
    /**
     * The save store is deleted before writing, so store "C" only ever holds this one record. If
     * writing fails, the store is deleted again rather than left partly written.
     */
    private void saveGame() {
        deleteSave();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            writeState(output);
            saveStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            deleteSave();
        } finally {
            if(saveStore != null) {
                try {
                	saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
		
    }
    
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
        }
    }
    
    /**
     * beginLevel runs first to rebuild the blocks for the saved level and set LEVEL_READY. The
     * saved values then overwrite the random positions it chose. Rects are recomputed so that
     * collision matches the restored positions.
     */
    private void readState(DataInputStream input) throws IOException {
        level = input.readInt();
        this.beginLevel();
        hitsLeft = input.readInt();
        heroX = input.readInt();
        heroY = input.readInt();
        lives = input.readInt();
        score = input.readInt();
        powerType = input.readInt();
        powerTimer = input.readInt();
        ballX = input.readInt();
        ballY = input.readInt();
        setBallRect(ballX, ballY);
        pickupX = input.readInt();
        pickupY = input.readInt();
        pickupType = input.readInt();
        bonusValue = input.readInt();
        pickupCooldown = input.readInt();
        setPickupRect(pickupX, pickupY);
        saveText = input.readUTF();
        // Only targetX needs clearing to mark slots empty. Saved targets refill indices 0 to
        // count-1; a count above 100 would not fit the arrays.
        clearArray(targetX);
        int count = input.readInt();

        for (int i = 0; i < count; ++i) {
            targetX[i] = input.readInt();
            targetY[i] = input.readInt();
            targetDir[i] = input.readInt();
            targetSpeed[i] = input.readInt();
        }

    }
    
    /**
     * A missing store throws before readState runs, so the game state and menu stay as they were.
     * The finally block closes the store on every path.
     */
    private void loadGame() {
        System.gc();
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumerator = saveStore.enumerateRecords(null, null, false);
            int id = enumerator.nextRecordId();
            byte[] data = saveStore.getRecord(id);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            this.readState(input);
            saveStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if(saveStore != null) {
                try {
                	saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True only when store "C" opens and holds at least one record. Missing or unreadable stores
     * count as no save.
     */
    private static boolean hasSaveRecord() {
        boolean result;

        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            result = records.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception e) {
            result = false;
        }

        if(saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        saveStore = null;
        System.gc();
        return result;
    }
    
    /**
     * Frees a particle once its life reaches 0. Otherwise it moves by a tenth of its velocity,
     * truncated, and then applies acceleration. A velocity of 8 moves 0 px, 16 moves 1 px and 24
     * moves 2 px.
     */
    private static void updateParticles() {
        for(int i = 0; i < particleX.length; ++i) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    --particleLife[i];
                    particleX[i] = particleX[i] + particleVx[i] / 10;
                    particleY[i] = particleY[i] + particleVy[i] / 10;
                    particleVx[i] += particleAx[i];
                    particleVy[i] += particleAy[i];
                }
            }
        }
    }

    /**
     * Adds up to 12 particles at x,y in the given colour, each in the first free slot. A particle
     * is skipped when the pool is full.
     */
    private static void spawnParticles(int x, int y, int color, int amount) {
        for(int n = 11; n >= 0; --n) {
            // randomOffset(4) gives -3 to 3, so velocities are -24 to 24 in steps of 8.
            int vx = randomOffset(4) << 3;
            int vy = randomOffset(4) << 3;
            // Acceleration has the same sign as velocity, so particles speed up outward. A zero
            // velocity gets -1 and drifts toward negative x or y.
            int ay = vy <= 0 ? -1 : 1;
            int ax = vx <= 0 ? -1 : 1;

            for(int slot = 0; slot < particleX.length; ++slot) {
                if (particleX[slot] == -1979) {
                    particleX[slot] = x;
                    particleY[slot] = y;
                    particleVx[slot] = vx;
                    particleVy[slot] = vy;
                    particleAx[slot] = ax;
                    particleAy[slot] = ay;
                    particleSize[slot] = 2;
                    particleColor[slot] = color;
                    // randomInt(5) gives 0 to 4, so each particle lives 5 to 9 ticks.
                    particleLife[slot] = 5 + randomInt(5);
                    break;
                }
            }
        }

    }
    
    /**
     * Returns null when the image cannot be created. Collections before and after loading keep
     * peak memory lower.
     */
    private static Image loadImage(String path) {
    	Image loadedImage = null;

        System.gc();

        try {
        	loadedImage = Image.createImage(path);
        } catch (Throwable e) {
        }

        System.gc();
        return loadedImage;
    }
    
    /**
     * Splits the image into nbCol × nbRow equal frames. Returns null if that fails, for example
     * with a null image.
     */
    private static Sprite makeSprite(Image img, int nbCol, int nbRow) {
    	Sprite s;

       try {
    	  int frameWidth = img.getWidth() / nbCol;
    	  int frameHeight = img.getHeight() / nbRow;
    	  s = new Sprite(img, frameWidth, frameHeight);
       } catch (Exception e) {
          s = null;
       }

       return s;
    }
    
    /**
     * Reads the resource one char at a time, converts the chars back to bytes and decodes them as
     * UTF-8 into textBuffer. Returns true only when the whole read succeeded.
     */
    private boolean loadTextFile(String path) {
        boolean result = false;
        textBuffer.setLength(0);

        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            InputStreamReader streamReader = new InputStreamReader(inputStream);

            for(int character = streamReader.read(); character != -1; character = streamReader.read()) {
            	textBuffer.append((char)character);
            }

            result = true;
            System.gc();
        } catch (Exception e) {
        }

        String s = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(s);
        System.gc();
        return result;
    }
    
    /**
     * Java's % keeps the sign of nextInt(), so the result ranges from -3 to 3.
     */
    private static int randomOffset(int maxOffset) {
        return random.nextInt() % 4;
    }
    
    /**
     * The remainder lies between -(limit - 1) and limit - 1, and Math.abs folds it into 0 to
     * limit-1. For example, -250 % 240 = -10, which becomes 10.
     */
    private static int randomInt(int limit) {
        return Math.abs(random.nextInt() % limit);
    }
    
    /**
     * Marks a slot's sound as playing when its player starts, and as idle at end of media.
     * playSound reads these flags.
     */
    public final void playerUpdate(Player p, String event, Object data) {
    	if(event == PlayerListener.STARTED) {
    		for(int i = 0; i < 2; ++i) {
    			if(p == this.players[i]) {
    				this.playerStarted[i] = true;
    			}
    		}
    	}

    	if(event == PlayerListener.END_OF_MEDIA) {
    		for(int i = 0; i < 2; ++i) {
    			if(p == this.players[i]) {
    				this.playerStarted[i] = false;
    			}
    		}
    	}

     }
    
    /**
     * Plays "/p.wav" for SOUND_HIT or "/b.wav" for SOUND_BONUS in the given slot, when sound is
     * on. It reuses the slot's player if it already holds the same file. Errors are ignored.
     */
    private void playSound(int slot, int id, int vol) {
        if (soundOn) {
            String mediaPath = id == SOUND_HIT ? "/p.wav" : id == SOUND_BONUS ? "/b.wav" : "";

            try {
                for(int i = 0; i < 2; ++i) {
                    // A new sound is not started while either slot reports playing and soundTimer
                    // is not negative.
                    if(this.players[i] != null && this.playerStarted[i] && soundTimer >= 0) {
                        return;
                    }
                }

    	      	// A player created for a different file is stopped and closed. The paths are
    	      	// string literals, so the same sound gives the same reference.
    	      	if(this.playerSounds[slot] != mediaPath && this.players[slot] != null) {
    	      		stopPlayer(this.players[slot]);
    	      		this.players[slot].close();
    	      		this.players[slot] = null;
    	        }

                InputStream inputStream = this.getClass().getResourceAsStream(mediaPath);
                if(this.players[slot] == null) {
                	this.playerSounds[slot] = mediaPath;
                	this.players[slot] = Manager.createPlayer(inputStream, "audio/x-wav");
                    this.players[slot].addPlayerListener(this);
                    this.players[slot].realize();
                    this.players[slot].prefetch();
                } else {
                   // A player that is reused is stopped and rewound to the start.
                   stopPlayer(this.players[slot]);
                   this.players[slot].setMediaTime(0L);
                }

                ((VolumeControl)this.players[slot].getControl("VolumeControl")).setLevel(sfxVolume);
                this.players[slot].start();
                soundTimer = 0;

            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Stops any current track, then creates, prepares and starts a MIDI player at the music
     * volume. setLoopCount(-1) repeats forever and 1 plays once. Nothing happens while music is
     * off.
     */
    private void playMusic(String path, int loopCount) {
        if (musicOn) {
            this.stopMusic();

            try {
                InputStream inputStream = this.getClass().getResourceAsStream(path);
                this.musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                this.setMusicVolume(musicVolume);
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }
   
    /**
     * Applies the level to the current music player, if any; the next playMusic applies
     * musicVolume again.
     */
    private void setMusicVolume(int level) {
        if (this.musicPlayer != null) {
        	((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(level);
        }
    }
    
    /**
     * Vibrates only when the option is on; devices that reject the call are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrateOn) {
            try {
                Display.getDisplay(Midlet.instance).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Stops, deallocates and closes the music player and sets the field to null, so startMenuMusic
     * and setMusicVolume see no player.
     */
    final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
            	musicPlayer.stop();
            	musicPlayer.deallocate();
            	musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Stops a started player, then waits in a loop until it reports a state other than STARTED
     * before returning.
     */
    private static void stopPlayer(Player pr) {
    	if (pr != null) {
    		if (pr.getState() == Player.STARTED) {
                try {
                	pr.stop();
                } catch (Exception e) {
                }
            }

    		while (pr.getState() == Player.STARTED) {
    		}
        }
    }
    
    /**
     * Rounds 230 down to whole lines and centres that height. With lineHeight 15, menuHeight = 15
     * × 15 = 225 and the top is (320 - 225) / 2 = 47. The field adjustments below then move and
     * resize the box.
     */
    private void createMenu() {
        int menuHeight = 230 / lineHeight * lineHeight;
        this.menu = new Menu("Footballz", this, font, -6, -7, 1, 5, (320 - menuHeight) / 2, 230, menuHeight);
        this.menu.setRowSpacing(3 * lineHeight);
        this.menu.left += 5;
        this.menu.top -= 10;
        this.menu.width += 5;
        this.menu.height -= 10;
        this.menu.setCursorY(this.menu.rowHeight + 6 + lineHeight);
        this.menu.titleColor = 16777215;
        this.menu.itemColor = 16777215;
        this.menu.padding = 10;
        this.menu.footerY = 160 + 2 * lineHeight;
        this.menu.footerWidth = 220;
        this.menu.highlightColor = 4304667;
    }
    
    /**
     * Draws the shared background and a panel with a header row just above the menu's box, sized
     * from the menu's boxX, boxY, boxWidth and boxHeight.
     */
    public final void paintBackground(Graphics g) {
        this.drawBackground(g);
        int rowHeight = lineHeight + 1;
        int y = this.menu.boxY - rowHeight;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(this.menu.boxX, y, this.menu.boxWidth + 4, this.menu.boxHeight + rowHeight + 4);
        g.setColor(7325243);
        g.fillRect(this.menu.boxX, y, this.menu.boxWidth, this.menu.boxHeight + rowHeight);
        g.setColor(2056969);
        g.fillRect(this.menu.boxX, y, this.menu.boxWidth, rowHeight);
        this.drawPanelText(g, this.cachedText("6"), y, this.menu.boxX, this.menu.boxWidth);
        g.setColor(16777215);
    }
    
    /**
     * Fills the box 2 px inside its edges and outlines it 1 px inside, then leaves the colour set
     * for the text drawn next.
     */
    public final void paintBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(4304667);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16777215);
    }
    
    public final void paintLeftTab(Graphics g, String label) {
        this.drawTab(g, label, true);
    }
    
    public final void paintRightTab(Graphics g, String label) {
        this.drawTab(g, label, false);
    }
    
    /**
     * Fills a strip gripWidth wide at the row's left edge, with one colour while reordering and
     * otherwise alternating by even. A 1 px line marks the row's bottom.
     */
    public final void paintRow(Graphics g, int x, int y, int gripWidth, int rowHeight, boolean even, boolean reordering) {
        if (reordering) {
            g.setColor(16730112);
        } else if (even) {
            g.setColor(4304667);
        } else {
            g.setColor(7325243);
        }
        g.fillRect(0, y, gripWidth, rowHeight);
        g.setColor(0);
        g.fillRect(0, y + rowHeight - 1, gripWidth, 1);
        g.setColor(16777215);
    }
    
    /**
     * Maps indices 0 to 12 to text entries through the memoised table; any other index gives null.
     */
    public final String itemName(int index) {
        switch(index) {
        case 0:
        	return cachedText("37");
        case 1:
        	return cachedText("36");
        case 2:
        	return cachedText("38");
        case 3:
        	return cachedText("39");
        case 4:
        	return cachedText("35");
        case 5:
        	return cachedText("40");
        case 6:
        	return cachedText("41");
        case 7:
        	return cachedText("42");
        case 8:
        	return cachedText("43");
        case 9:
        	return cachedText("44");
        case 10:
        	return cachedText("16");
        case 11:
        	return cachedText("45");
        case 12:
        	return cachedText("46");
        default:
        	return null;
        }
    }
    
    /**
     * Returns the display to this canvas and drops the Menu. The cursor goes back to item 4, the
     * item that opened that screen.
     */
    public final void show() {
        Display.getDisplay(Midlet.instance).setCurrent(this);
        this.menu = null;
        System.gc();
        menuIndex = 4;
        this.enterMenu();
    }
    
    /**
     * Stops the music and plays the bonus sound in slot 1. It is used when a pickup is collected
     * and when sound settings change.
     */
    private void resetSound() {
        this.stopMusic();
        this.playSound(1, SOUND_BONUS, 0);
    }
    
    /**
     * Starts the looping menu track only when no music player is currently started, so repeated
     * calls do not restart it.
     */
    private void startMenuMusic() {
    	boolean playing = false;

        if (this.musicPlayer != null && (this.musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            playing = true;
        }

        if (!playing) {
            this.playMusic("/mm.mid", -1);
        }
    }
    
    public Game() {
    	// GameCanvas(false) keeps key events flowing, so keyPressed and keyReleased receive every
    	// press.
    	super(false);
        new Vector();
        new Vector();
        this.soundTimer = 0;
        this.players = new Player[2];
        this.playerSounds = new String[2];
        this.playerStarted = new boolean[2];
        this.musicPlayer = null;
        this.menu = null;
        this.action = 9999;
        this.keyBits = 0;
        this.keyActive = false;
        this.lastKey = 0;
        this.menuItems = null;
        this.pauseMenuItems = null;
        this.frameTime = 0L;
        this.setFullScreenMode(true);
        // Uses whichever is taller, the baseline or the full font height, so rows fit the font.
        lineHeight = font.getBaselinePosition();
        if (font.getHeight() > lineHeight) {
        	lineHeight = font.getHeight();
        }

    	// The menu cursor starts on item 1, because item 0 is hidden until a save is found.
    	menuIndex = 1;
    	optionIndex = 0;
    	
        // load settings
        setDefaults();
        loadSettings();
        
        // menu items
        this.menuItems = new Vector();
        // The order must match the fire handler in keyPressed: 0 loads the save, 1 starts from
        // level 0, 2 opens the wrapped text pages, 3 options, 4 the Menu screen and 5 quits.
        this.menuItems.addElement(this.loadText("3"));
        this.menuItems.addElement(this.loadText("0"));
        this.menuItems.addElement(this.loadText("5"));
        this.menuItems.addElement(this.loadText("4"));
        this.menuItems.addElement(this.loadText("6"));
        this.menuItems.addElement(this.loadText("7"));

        // pause menu items
        this.pauseMenuItems = new Vector();
        // The order must match the pause handler: 0 resumes, 1 starts over from level 0, 2 opens
        // the options and 3 saves and returns to the main menu.
        this.pauseMenuItems.addElement(this.loadText("3"));
        this.pauseMenuItems.addElement(this.loadText("8"));
    	this.pauseMenuItems.addElement(this.loadText("4"));
        this.pauseMenuItems.addElement(this.loadText("9"));

    	// The last assignment wins: the game opens on the sound question, and the tick thread
    	// starts only when that is answered.
    	state = STATE_INTRO1;
    	state = STATE_SOUND_QUESTION;
    	state = STATE_SOUND_QUESTION;
    }
    
    protected final void showNotify() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Leaving the canvas during play pauses the game and marks the top bar for repainting when
     * play resumes.
     */
    protected final void hideNotify() {
        if(state == STATE_PLAY) {
        	redrawTop = true;
        	this.pauseGame();
        }
    }
    
    /**
     * Resets score to 0 and lives to 3 before building the level held in level.
     */
    private void startGame() {
        this.stopMusic();
       	score = 0;
       	scoreDelta = 0;
       	lives = 3;
       	redrawTop = true;
       	this.beginLevel();
    }
    
    /**
     * Rebuilds the current level and shows the ready banner, which waits for fire before play
     * starts.
     */
    private void beginLevel() {
    	System.gc();
    	this.setupLevel();
    	state = STATE_LEVEL_READY;
    	this.repaint();
    }
    
    /**
     * Picks random spots until the ball's centre is clear of blocks. y ranges from topBarHeight +
     * ballHalfH to 319.
     */
    private void placeBall() {
    	int minY = topBarHeight + ballHalfH;
    	do {
    		ballX = randomInt(240);
    		ballY = randomInt(320 - minY) + minY;
    		setBallRect(ballX, ballY);
    	} while(blocked(ballX, ballY));
    }
    
    private static int countNonNull(Object[] items) {
        int count = 0;

        for(int i = 0; i < items.length; ++i) {
        	if(items[i] != null) {
        		++count;
        	}
        }
        return count;
    }
    
    // -1979 marks an empty slot
    private static void clearArray(int[] values) {
        for(int i = 0; i < values.length; ++i) {
        	values[i] = -1979;
        }

    }
    
    /**
     * Writes value into the first -1979 slot. A full array is left unchanged.
     */
    private static void fillSlot(int[] values, int value) {
        for(int i = 0; i < values.length; ++i) {
        	if(values[i] == -1979) {
        		values[i] = value;
                return;
        	}
        }

     }
    
    /**
     * Returns the value of the index-th non-empty slot, counting from 0, or -1979 when there are
     * fewer entries.
     */
    private static int itemAt(int[] values, int index) {
        int seen = 0;

        for(int i = 0; i < values.length; ++i) {
    	   if(values[i] != -1979) {
    	      if(seen == index) {
    	    	  return values[i];
    	      }
          	  ++seen;
    	   }
        }
        return -1979;
     }
    
    /**
     * Sets the hit goal and the block layout from level % 8, places the hero, ball and three
     * targets, and clears particles, the pickup and any active power.
     */
    private void setupLevel() {
        scoreDelta = 0;
        // Hits double as the layout steps through its eight cases. For example, level 9 has 9 % 8
        // = 1, giving 5 hits, plus 2 for one full cycle, so 7.
        switch(level % 8) {
        case 0:
        case 1:
            hitsLeft = 5;
            break;
        case 2:
        case 3:
            hitsLeft = 8;
            break;
        case 4:
        case 5:
            hitsLeft = 12;
            break;
        case 6:
        case 7:
            hitsLeft = 15;
            break;
        default:
            break;
        }

        int rounds = level / 8;
        for(int i = 0; i < rounds; ++i) {
        	hitsLeft += 2;
        }

        // The bar is the life icon's width plus 4 px.
        topBarHeight = heartWidth + 4;
        pickupX = -1979;
        // With a cooldown of 4, the first four ball touches only count down; the fifth places the
        // first pickup.
        pickupCooldown = 4;
        pickupWidth = this.images[4].getWidth();

        // Layout 0 has no blocks. 1 is a centred row, 2 two columns, 3 seven blocks, 4 twelve
        // corner blocks, 5 the same twelve plus a centre block, 6 a cross and 7 nine blocks.
        int layout = level % 8;
        clearArray(blockX);
    	if(layout == 1) {
    		// Five blocks in a row, centred. With blockWidth 16, startX = (240 - 80) / 2 = 80, and
    		// the row sits just above the middle of the play area.
    		int startX = (240 - 5 * blockWidth) / 2;
    	    int rowY = (320 - topBarHeight) / 2 + topBarHeight - blockHeight;
    	   
    	   	for(int i = 0; i < 5; ++i) {
    	   		blockX[i] = startX + i * blockWidth;
    	   		blockY[i] = rowY;
    	   	}
        }

        if(layout == 2) {
        	// Two columns of five blocks. With blockWidth 16 they start at x 64 and x 64 + 80 + 16
        	// = 160, centred vertically in the play area.
        	int colX = 80 - blockWidth;
        	int startY = (320 - topBarHeight - 5 * blockHeight) / 2 + topBarHeight;

        	for(int i = 0; i < 5; ++i) {
        		blockX[i] = colX;
        		blockY[i] = startY + i * blockHeight;
        		blockX[i + 5] = colX + 80 + blockWidth;
        		blockY[i + 5] = blockY[i];
        	}
        }

        if(layout == 3) {
        	blockX[0] = blockWidth << 1;
        	blockY[0] = (blockHeight << 1) + topBarHeight;
        	blockX[1] = blockWidth * 3;
        	blockY[1] = (blockHeight << 1) + topBarHeight;
        	blockX[2] = blockWidth << 1;
        	blockY[2] = blockHeight * 3 + topBarHeight;
        	blockX[3] = 240 - blockWidth * 3;
        	blockY[3] = 320 - (blockHeight << 2);
        	blockX[4] = 240 - (blockWidth << 2);
        	blockY[4] = 320 - blockHeight * 3;
        	blockX[5] = 240 - blockWidth * 3;
        	blockY[5] = 320 - blockHeight * 3;
        	blockX[6] = (240 - blockWidth) / 2;
        	blockY[6] = (320 - blockHeight - topBarHeight) / 2 + topBarHeight;
        }

        // Twelve blocks: three-block clusters near each corner, placed with multiples of
        // blockWidth and blockHeight from the edges. Layout 5 adds a centre block at index 12.
        if(layout == 4 || layout == 5) {
        	blockX[0] = blockWidth * 3;
        	blockY[0] = (blockHeight << 1) + topBarHeight;
        	blockX[1] = blockWidth << 1;
        	blockY[1] = blockHeight * 3 + topBarHeight;
        	blockX[2] = blockWidth * 3;
        	blockY[2] = blockHeight * 3 + topBarHeight;
        	blockX[3] = 240 - (blockWidth << 2);
        	blockY[3] = 320 - (blockHeight << 2);
        	blockX[4] = 240 - blockWidth * 3;
        	blockY[4] = 320 - (blockHeight << 2);
        	blockX[5] = 240 - (blockWidth << 2);
        	blockY[5] = 320 - blockHeight * 3;
        	blockX[6] = 240 - (blockWidth << 2);
        	blockY[6] = (blockHeight << 1) + topBarHeight;
        	blockX[7] = 240 - blockWidth * 3;
        	blockY[7] = blockHeight * 3 + topBarHeight;
        	blockX[8] = 240 - (blockWidth << 2);
        	blockY[8] = blockHeight * 3 + topBarHeight;
        	blockX[9] = blockWidth * 3;
        	blockY[9] = 320 - (blockHeight << 2);
        	blockX[10] = blockWidth << 1;
        	blockY[10] = 320 - (blockHeight << 2);
        	blockX[11] = blockWidth * 3;
        	blockY[11] = 320 - blockHeight * 3;
        }

        if(layout == 5) {
        	blockX[12] = (240 - blockWidth) / 2;
        	blockY[12] = (320 - blockHeight - topBarHeight) / 2 + topBarHeight;
        }

        if(layout == 6) {
        	// A cross of horizontal arms at indices 0 to 2 × across - 1 and vertical arms from
        	// index 10. With blockWidth 16 and blockHeight 13: across = 120 / 16 - 2 = 5 and down
        	// = 160 / 13 - 6 = 6, so the vertical arms use indices 10 to 15 and 17 to 22.
        	int across = 120 / blockWidth - 2;
        	int down = 160 / blockHeight - 6;
        	int startX = 2 * blockWidth;
        	int rowY = (320 - topBarHeight) / 2 + topBarHeight - blockHeight;

        	for(int i = 0; i < across; ++i) {
        		blockX[i] = startX + i * blockWidth;
        		blockY[i] = rowY;
        		blockX[i + across] = 240 - startX - i * blockWidth - blockWidth;
        		blockY[i + across] = rowY;
        	}

        	int colX = (240 - blockWidth) / 2;
        	int startY = 2 * blockHeight;

        	for(int i = 0; i < down; ++i) {
        		blockX[i + 10] = colX;
        		blockY[i + 10] = startY + i * blockHeight;
        		blockX[10 + (down << 1) - i] = colX;
        		blockY[10 + (down << 1) - i] = 320 - startY - i * blockHeight - blockHeight;
        	}
        }

        if(layout == 7) {
        	blockX[0] = blockWidth << 1;
        	blockY[0] = (320 - topBarHeight) / 2 + topBarHeight - blockHeight;
        	blockX[1] = 240 - blockWidth * 3;
        	blockY[1] = (320 - topBarHeight) / 2 + topBarHeight - blockHeight;
        	blockX[2] = (240 - blockWidth) / 2;
        	blockY[2] = blockHeight * 3;
        	blockX[3] = (240 - blockWidth) / 2;
        	blockY[3] = 320 - (blockHeight << 2);
        	blockX[4] = blockWidth << 1;
        	blockY[4] = blockHeight * 3;
        	blockX[5] = 240 - blockWidth * 3;
        	blockY[5] = 320 - (blockHeight << 2);
        	blockX[6] = 240 - blockWidth * 3;
        	blockY[6] = blockHeight * 3;
        	blockX[7] = blockWidth << 1;
        	blockY[7] = 320 - (blockHeight << 2);
        	blockX[8] = (240 - blockWidth) / 2;
        	blockY[8] = (320 - topBarHeight) / 2 + topBarHeight - blockHeight;
        }
        
        // The hero's centre is redrawn at random until it is clear of blocks and below the top
        // bar.
        do {
    	   heroX = randomInt(240);
    	   heroY = randomInt(320);
    	   setHeroRect(heroX, heroY);
        } while(blocked(heroX, heroY));
        
        clearArray(particleX);
        clearArray(targetX);
        clearArray(targetY);
        clearArray(targetDir);
        clearArray(targetSpeed);
        
    	this.placeBall();
    	// Each level starts with three targets, and each ball touch adds one more.
    	for(int i = 0; i < 3; ++i) {
    		this.spawnTarget();
    	}

    	redrawTop = true;
    	powerTimer = 0;
    }
    
    /**
     * Checks for a save, moves the cursor off the hidden item 0 when there is none, and starts the
     * menu music if it is not playing. The repaint is flushed at once.
     */
    private void enterMenu() {
        hasSave = hasSaveRecord();
        if (menuIndex == 0 && !hasSave) {
            menuIndex = 1;
        }

        this.startMenuMusic();
    	state = STATE_MENU;
    	this.repaint();
    	this.serviceRepaints();
    }
    
    /**
     * The pause cursor starts on item 0.
     */
    private void pauseGame() {
        menuIndex = 0;
    	state = STATE_PAUSE;
    	this.repaint();
    }
    
    /**
     * Adds to both the running score and the per-level sum, and marks the top bar for repainting.
     */
    private static void addScore(int amount) {
        score = score + amount;
        scoreDelta += amount;
        redrawTop = true;
    }
    
    /**
     * Counts down one ball touch at a time. At 0 it places, or moves, the pickup to a random clear
     * spot with a random power type, and sets a new cooldown of 4 to 6 touches.
     */
    private void updatePickup() {
    	if(pickupCooldown > 0) {
    		--pickupCooldown;
    		return;
        }

        int minY = topBarHeight + ballHalfH;

        do {
           pickupX = randomInt(240);
           pickupY = randomInt(320 - minY) + minY;
           setPickupRect(pickupX, pickupY);
        } while(blocked(pickupX, pickupY));

        pickupType = randomInt(4);
        pickupCooldown = 4 + randomInt(3);
    }
    
    /**
     * Fills the highest free slot, then stops. If all 100 slots are taken, nothing is added.
     */
    private void spawnTarget() {
        for (int idx = Game.targetX.length - 1; idx >= 0; --idx) {
            if (Game.targetX[idx] == -1979) {
                while (true) {
    		    	targetX[idx] = randomInt(240);
                    // A new target's centre must differ from the hero's by at least 10 px in x and
                    // in y. Its y must also be at least 10 px below the top bar.
                    if (Math.abs(targetX[idx] - heroX) >= 10) {
                        do {
                            Game.targetY[idx] = randomInt(320 - (topBarHeight + 10)) + (topBarHeight + 10);
                        } while(Math.abs(Game.targetY[idx] - heroY) < 10);

                        setTargetRect(targetX[idx], targetY[idx]);
                        if (!blocked(targetX[idx], targetY[idx])) {
                        	spawnParticles(targetX[idx], targetY[idx], 15541002, 12);
                        	// Spawn directions are 0 to 2; direction 3 is only reached when a
                        	// target moving up bounces.
                        	targetDir[idx] = randomInt(3);
                        	// Speeds range from 2 to 4 px per tick.
                        	targetSpeed[idx] = randomInt(3) + 2;
                            return;
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Tests a single point, not a rectangle. The point is blocked when it lies inside any block's
     * area from blockX to blockX + blockWidth and blockY to blockY + blockHitSize, or outside the
     * play area between topBarHeight and the screen edges.
     */
    private static boolean blocked(int x, int y) {
        for (int i = blockX.length - 1; i >= 0; --i) {
     	   int dx;
     	   int dy;
        	if(blockX[i] != -1979) {
                // dx between 0 and blockWidth means x lies from blockX to blockX + blockWidth,
                // edges included; dy tests y the same way.
                if ((dx = blockX[i] + blockWidth - x) >= 0 && dx <= blockWidth) {
               	   if ((dy = blockY[i] + blockHitSize - y) >= 0 && dy <= blockHitSize) {
                	   return true;
               	   }
                }
     	   }
        }

        if (x < 0) {
            return true;
        } else if (x > 240) {
            return true;
        } else if (y < topBarHeight) {
            return true;
        } else if (y > 320) {
            return true;
        } else {
            return false;
        }
     }

    /**
     * Passes the left edge x - pickupHalfW, the centre y (the top plus half the height), ballW as
     * the width and pickupHalfH as the height, so only the lower half counts for a hit.
     */
    private static void setPickupRect(int x, int y) {
    	int height = pickupHalfH;
     	int x2 = x - pickupHalfW;
     	int y2 = y - pickupHalfH;
    	pickupRect.set(x2, y2 + height, ballW, height);
     }
    
    /**
     * Passes the left edge, the centre y, the full ball width and half the height, giving a
     * collision box over the ball's lower half.
     */
    private static void setBallRect(int x, int y) {
       int height = ballHalfH;
       int xx = x - ballHalfW;
       int yy = y - ballHalfH;
       ballRect.set(xx, yy + height, ballW, height);
    }
    
    /**
     * Passes the left edge, the centre y and targetHalfH for both width and height, giving a small
     * square starting at the target's centre line.
     */
    private static void setTargetRect(int x, int y) {
        int height = targetHalfH;
        int x2 = x - targetHalfW;
        int y2 = y - targetHalfH;
        targetRect.set(x2, y2 + height, height, height);
    }
    
    /**
     * Passes a heroSize square one heroSize in from the left of the sprite and two heroSize down
     * from its top, which is the hero's lowest third.
     */
    private static void setHeroRect(int x, int y) {
        int x2 = x - heroHalfW;
        int y2 = y - heroHalfH;
        heroRect.set(x2 + heroSize, y2 + heroSize * 2, heroSize, heroSize);
     }
    
    /**
     * Moves each live target one step, bounces it off blocks and screen edges, and resolves hero
     * contact. A lost life returns at once, leaving the rest of the targets unmoved this tick.
     */
    private void updateTargets() {
        for(int idx = 0; idx < Game.targetX.length; ++idx) {
            if (Game.targetX[idx] != -1979) {
            	int speed = targetSpeed[idx];
                // While frozen, targets move 1 px on odd powerTimer ticks and stay still on even
                // ones.
                if(powerTimer > 0 && powerType == POWER_FROZEN) {
                    speed = 0;
                    if (powerTimer % 2 == 1) {
                        speed = 1;
                    }
                }
                
            	int nx = targetX[idx];
                int ny = targetY[idx];
                switch(targetDir[idx]) {
                case 0:
                	nx -= speed;
                   	break;
                case 1:
                	nx += speed;
                   	break;
                case 2:
                	ny -= speed;
                   	break;
                case 3:
                	ny += speed;
                   	break;
                default:
                    break;
                }

                setTargetRect(nx, ny);
                // A blocked step is not taken; the target reverses direction and tries the other
                // way on the next tick.
                if (blocked(nx, ny)) {
                    switch(targetDir[idx]) {
                    case 0:
                    	targetDir[idx] = 1;
                       	break;
                    case 1:
                    	targetDir[idx] = 0;
                       	break;
                    case 2:
                    	targetDir[idx] = 3;
                       	break;
                    case 3:
                    	targetDir[idx] = 2;
                       	break;
                    default:
                        break;
                    }
                } else {
                    targetX[idx] = nx;
                    targetY[idx] = ny;
                }
                
                setTargetRect(targetX[idx], targetY[idx]);
                // Without a shield, contact costs a life. With lives left the game goes to
                // LEVEL_LOST; with none it goes to LOSE.
                if (Game.targetRect.overlaps(heroRect)) {
                   if(powerTimer <= 0 || powerType != POWER_SHIELD) {
                	  vibrate(100);
                	  --lives;
                	  redrawTop = true;
                      if(lives > 0) {
                         state = Game.STATE_LEVEL_LOST;
                         return;
                      }
  
                      // Game over deletes the saved game, so a finished run cannot be loaded
                      // again.
                      deleteSave();
                      state = STATE_LOSE;
                      return;
                   }
  
                   // A shielded hero destroys the target on contact and gains 40 points.
                   addScore(40);
                   targetX[idx] = -1979;
                }
            }
        }
     }
}
