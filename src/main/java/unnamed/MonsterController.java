package unnamed;

import app.App;

import java.io.IOException;

/**
 * Controls the AI of a stage boss monster.
 * 
 * <p>The controller picks movement targets around the player, switches between
 * resting, chasing and casting states, fires attacks, summons minions and
 * updates the projectiles and minions found in the enemy and effect layers.</p>
 */
public final class MonsterController {
	// Monster state constants
	/** Resting state: the monster wanders and may summon minions */
	private static final byte MST_REST = 0;
	/** Chase state */
	private static final byte MST_CHASE = 1;
	/** Cast state: the monster performs its attack */
	private static final byte MST_CAST = 2;
	
	// Monster stage ids
	private static final byte MONSTER_GOBLIN_KING = 1;
	private static final byte MONSTER_WIZARD = 2;
	private static final byte MONSTER_NECROMANCER = 3;
	private static final byte MONSTER_DEMON_LORD = 4;
	private static final byte MONSTER_GRIMLOCK = 5;
	
	/** Current monster stage (1-5) */
	public byte stage;
	/** Difficulty level (1-10) */
	public byte level;
	/** Current monster state (MST_REST, MST_CHASE, MST_CAST) */
	public byte state;
	/** Phase counter for complex multi-stage behaviors */
	public byte phase;
	/** Countdown timer for state transitions */
	public int stateTimer;
	/** Difficulty setting; offsets the animation ids used */
	public byte difficulty;
	/** Movement range around the player (scaled by level) */
	public short range;
	/** Aggression counter (affects movement randomness) */
	public short aggression;
	/** Percentage chance of choosing the chase state over the cast state */
	public int attackChance;
	/** Inverse chance of summoning a minion while resting */
	public int summonChance;
	/** Maximum number of minions this monster can have */
	public byte maxSummons;
	/** Current count of summoned minions */
	public byte summonCount;
	/** Loaded sprite graphics */
	public SpriteSet spriteSet = new SpriteSet();
	/** Loaded animation data */
	public AnimationSet animations = new AnimationSet();
	/** Index of the main body sprite in the effects layer */
	public int bodyIndex;
	/** Index of the auxiliary sprite in the effects layer, or -1 */
	public int auxIndex;
	/** Target horizontal velocity (fixed-point 24.8) */
	public int velX;
	/** Target vertical velocity (fixed-point 24.8) */
	public int velY;
	/** Movement step count used when aiming at a target */
	public int step;
	/** Frames left until the next movement decision */
	public int pauseTimer;
	/** Current orbital radius for the Goblin King */
	public int currentRadius;
	/** Target orbital radius for the Goblin King */
	public int targetRadius;
	/** Base frame index for the orbiting sprites */
	public short orbitOffset;
	/** Index of the first orbiting sprite in the effects layer */
	public short spriteOffset;
	/** Angles for 7 orbital sprites */
	public short[] angles;
	/** Vertical jump offset of the auxiliary sprite */
	public short verticalOffset;
	/** Vertical jump velocity of the auxiliary sprite */
	public short verticalSpeed;
	/** Stun duration after landing a jump */
	public short stunTimer;
	/** Layer for standard enemies (reference to GameScreen.unitGroups[2]) */
	public SpriteManager enemyLayer;
	/** Layer for effects (reference to GameScreen.unitGroups[3]) */
	public SpriteManager effectLayer;
	/** Static buffer for bounding box calculations to avoid allocations */
	public static short[] bounds = new short[4];

	/**
	 * Loads monster-specific sprite sets and initializes behavior parameters.
	 * 
	 * @param stage Monster stage/type (1-5)
	 * @param difficulty Difficulty level passed to setDifficulty
	 */
	public final void load(int stage, int difficulty) {
		this.stage = (byte) stage;

		try {
			unload();
			System.gc();

			spriteSet.load("/e" + stage + ".s");
			animations.load("/e" + stage + ".a", spriteSet);
		} catch (IOException e) {
		}

		this.difficulty = 2;

		switch (stage) {
		case MONSTER_GOBLIN_KING:
			orbitOffset = (short) spriteSet.indexOfFrame(201);
			angles = new short[7];
			break;
		}

		setDifficulty(difficulty);
	}

	public final void setDifficulty(int difficulty) {
		level = (byte) App.clamp(difficulty, 1, 10);
		this.step = 2 + (level >> 2);
		// Range shrinks by 3% of baseRange per level above 1. For example, with baseRange 100 the
		// range is 100 at level 1 and 73 at level 10.
		range = (short) (App.gameScreen.baseRange - (((level - 1) * 3) * App.gameScreen.baseRange) / 100);

		attackChance = 50;
		// summonChance is the bound passed to randomBelow, so it must stay positive. Level 10
		// gives 100, a 1 in 100 chance per rest frame. The Wizard at level 10 gets 20.
		summonChance = (15 - level) * 20;

		switch (stage) {
		case MONSTER_WIZARD:
			summonChance = (11 - level) * 20;
			break;

		case MONSTER_NECROMANCER:
			attackChance = 100;
			break;

		case MONSTER_DEMON_LORD:
			attackChance = 40;
			break;

		case MONSTER_GRIMLOCK:
			attackChance = 40;
			summonChance = 10;
			break;
		}
	}

	/**
	 * Applies a difficulty setting to the monster's animations and removes
	 * minions beyond the resulting summon limit.
	 */
	public final void applyDifficulty(int difficulty) {
		this.difficulty = (byte) difficulty;
		Sprite sprite = GameScreen.unitGroups[3].sprites[bodyIndex];

		switch (stage) {
		case MONSTER_GOBLIN_KING:
			// visual switch
			if (state != MST_REST)
				effectLayer.sprites[auxIndex].frame = (short) spriteSet
						.indexOfFrame((state == MST_CAST ? 122 : 112)
								- this.difficulty);

			targetRadius = 15 + 10 * this.difficulty;
			orbitOffset = (short) spriteSet.indexOfFrame(203 - this.difficulty);

			break;

		case MONSTER_NECROMANCER:
			effectLayer.setAnimation(auxIndex, animations, 102 - this.difficulty,
					sprite.flip | 0x10, 20, 3);
			break;

		case MONSTER_DEMON_LORD:
			effectLayer.setAnimation(auxIndex, animations, 102 - this.difficulty,
					sprite.flip | 0x10, 0, 3);
			break;
		}

		effectLayer.setAnimation(bodyIndex, animations, 12 - this.difficulty,
				sprite.flip | 0x10, 20, 3);
		// The limit is 2 + level/5 at difficulty 2 and one less for each step below. For example,
		// level 5 at difficulty 1 allows 2 minions.
		maxSummons = (byte) (2 + (level / 5) - (2 - difficulty));
		int count = 0;

		// Walking the layer from the back means the minions kept are the last counted ones. Any
		// minion beyond the limit is stopped and switched to the animSet animation 20, and
		// summonCount is lowered to match.
		for (int i = enemyLayer.count - 1; i >= 0; i--) {
			if ((sprite = enemyLayer.sprites[i]).state == 2
					&& sprite.kind == 21) {
				count++;

				if (count > maxSummons) {
					enemyLayer.setVelocity(i, 0, 0);
					enemyLayer
							.setAnimation(i, GameScreen.animationBank, 20, 0, 0, 2);
					// summonCount has to stay equal to the number of live minions, because update
					// summons only while it is below maxSummons.
					summonCount--;
				} else
					enemyLayer.setAnimation(i, animations,
							this.difficulty == 2 ? 300 : 301, sprite.flip,
							21, sprite.scale);
			}
		}
	}

	/**
	 * Spawns a minion at the given point, or at a random point in the arena
	 * when x is -1.
	 */
	private void spawnAt(int x, int y) {
		if (x == -1) {
			// The 20-pixel margin keeps random spawns away from the arena walls.
			x = App.randomBetween(App.gameScreen.path.minX + 20,
					App.gameScreen.path.maxX - 20);
			y = App.randomBetween(App.gameScreen.path.minY + 20,
					App.gameScreen.path.maxY - 20);
		}

		if (App.gameScreen.path.containsPoint(x, y)
				&& enemyLayer.acquireAnimated(GameScreen.animationBank, -1,
						(stage != MONSTER_WIZARD && stage != MONSTER_NECROMANCER ? 21
								: 20), x, y, 16, 12, 2) != -1) {

			// summonCount goes up only when the point is inside the arena and a slot was acquired,
			// so failed spawns do not use up the limit.
			summonCount++;
		}
	}

	private void unload() {
		spriteSet.release();
		animations.release();
	}

	public final void reset() {
		enemyLayer = GameScreen.unitGroups[2];
		effectLayer = GameScreen.unitGroups[3];
		aggression = 0;
		summonCount = 0;
		auxIndex = -1;

		if (stage == MONSTER_GOBLIN_KING) {
			spriteOffset = 0;

			for (int i = 0; i < angles.length; i++) {
				// 7 orbiters times 51 degrees comes to 357, so they sit almost evenly around the
				// circle.
				angles[i] = (short) (i * 51); // spread the orbiters evenly
				// These acquires must come before the body and aux sprites, because updateOrbiters
				// expects the orbiters at effect indices spriteOffset through spriteOffset+6, and
				// spriteOffset is 0.
				effectLayer.acquire(spriteSet, -1, 202, 0, 0, 0, 20);
			}
		}

		int halfW = App.gameScreen.buffer.getWidth() >> 1;
		int halfH = App.gameScreen.buffer.getHeight() >> 1;

		if (stage == MONSTER_DEMON_LORD)
			auxIndex = effectLayer.acquireAnimated(animations, -1, 100, halfW, halfH,
					0, 0, 3);

		bodyIndex = effectLayer.acquireAnimated(animations, -1, 10, halfW, halfH,
				0, 20, 3);

		if (stage == MONSTER_GOBLIN_KING)
			auxIndex = effectLayer.acquire(spriteSet, -1, -1, halfW, halfH,
					0, 0);

		if (stage == MONSTER_NECROMANCER)
			auxIndex = effectLayer.acquireAnimated(animations, -1, 100, halfW, halfH,
					0, 20, 3);

		verticalOffset = 0;
		// This must run before setState, because setState and updateOrbiters read difficulty and
		// targetRadius, which this call sets.
		applyDifficulty(2);
		setState(MST_REST);

		if (stage == MONSTER_GOBLIN_KING) {
			// Starting at the target radius means the orbiters appear in place and do not grow out
			// from the body.
			currentRadius = targetRadius;
			updateOrbiters();
		}

		effectLayer.setVelocity(bodyIndex, 0, 0);
		velX = velY = 0;
		moveTowardPlayer();
	}

	public final void moveTowardPlayer() {
		int spd = range, dx, dy, saveVelX, saveVelY, targetX, targetY, dt = step;
		Sprite sprite;

		if (stage == MONSTER_NECROMANCER && phase == 3) {
			effectLayer.setAnimation(auxIndex, animations, 102 - difficulty,
					16, 20, 3);
			phase = 0;
		}

		switch (state) {
		case MST_CHASE:
			if (stage == MONSTER_NECROMANCER) {
				spd = 10;
				dt++;
			} else {
				spd -= level * 3;
				dt += 2;
			}

			break;

		case MST_CAST:
			if (stage == MONSTER_GOBLIN_KING) {
				spd >>= 1;
				dt = 3;
			} else
				spd -= (level * 3) >> 1;

			break;
		}

		if (App.gameScreen.player.onBorder
				&& !(stage == MONSTER_NECROMANCER && state == MST_CHASE))
			spd = (spd << 1) / 3;

		if (state == MST_REST && App.randomBelow(3) == 0) {
			velX = velY = 0;
			pauseTimer = App.randomBetween(10, 20);
		} else {
			sprite = effectLayer.sprites[bodyIndex];

			// Outside rest, while the player is on the border, or at low aggression with a 14 in 15
			// chance, the target is picked in a box around the player. The box is half as tall as
			// it is wide and is clipped to the arena.
			if (state != MST_REST
					|| App.gameScreen.player.onBorder
					|| (aggression <= 20 && App.randomBelow(15) != 0)) {
				dx = App.gameScreen.player.getX();
				dy = App.gameScreen.player.getY();
				targetX = App.randomBetween(
						Math.max(dx - spd, App.gameScreen.path.minX),
						Math.min(dx + spd, App.gameScreen.path.maxX));
				targetY = App.randomBetween(Math.max(dy - (spd >> 1),
						App.gameScreen.path.minY), Math.min(dy + (spd >> 1),
						App.gameScreen.path.maxY));
			} else {
				// wander to a random point in the arena
				targetX = App.randomBetween(App.gameScreen.path.minX,
						App.gameScreen.path.maxX);
				targetY = App.randomBetween(App.gameScreen.path.minY,
						App.gameScreen.path.maxY);
			}

			// aimAt writes straight into the sprite's velocity, so the current velocity is saved
			// and restored. The result is kept only as the target in velX/velY, which update eases
			// toward.
			saveVelX = sprite.vx;
			saveVelY = sprite.vy;
			effectLayer.aimAt(bodyIndex, targetX, targetY, dt);
			velX = sprite.vx;
			velY = sprite.vy;
			sprite.vx = saveVelX;
			sprite.vy = saveVelY;

			// The Necromancer chase is the exception: it takes the aimed velocity at once, with no
			// easing.
			if (stage == MONSTER_NECROMANCER && state == MST_CHASE) {
				sprite.vx = velX;
				sprite.vy = velY;
			}

			// Frames until the next decision, roughly the travel time at the chosen step: a target
			// 60 pixels away with dt 3 gives 20 frames. A zero result makes update choose a new
			// target on the very next frame.
			pauseTimer = Math.max(Math.abs((sprite.x >> 8) - targetX),
					Math.abs((sprite.y >> 8) - targetY))
					/ dt;
		}
	}

	private void setState(int id) {
		switch (id) {
		case MST_REST:
			// The rest timer is in frames, in steps of 20. Level 1 gives 14 to 28 steps, and level
			// 10 gives exactly 5 steps, which is 100 frames.
			stateTimer = App.randomBetween(15 - level, 30 - (level << 1)) * 20;

			// The body animation is restarted only on a real state change, so re-entering the same
			// state does not reset it mid-cycle.
			if (state != id)
				effectLayer.setAnimation(bodyIndex, animations, 12 - difficulty,
						16, 20, 3);

			switch (stage) {
			case MONSTER_GOBLIN_KING:
				effectLayer.sprites[auxIndex].state = 1;
				break;

			case MONSTER_NECROMANCER:
				if (state != id || phase == 3)
					effectLayer.setAnimation(auxIndex, animations, 102 - difficulty,
							16, 20, 3);

				break;

			case MONSTER_DEMON_LORD:
				effectLayer.sprites[auxIndex].state = 2;
				break;
			}

			break;

		case MST_CHASE:
			App.gameScreen.addFloatingText(0, 0, App.texts[3], 15, 2);
			stateTimer = (App.randomBetween(2, 4) + (level >> 2)) * 20;

			if (state != id)
				effectLayer.setAnimation(bodyIndex, animations, 22 - difficulty,
						16, 20, 3);

			switch (stage) {
			case MONSTER_GOBLIN_KING:
				effectLayer.sprites[auxIndex].state = 2;

				effectLayer.sprites[auxIndex].frame = (short) spriteSet
						.indexOfFrame(112 - difficulty);

				break;

			case MONSTER_NECROMANCER:
				if (state != id || phase == 3)
					effectLayer.setAnimation(auxIndex, animations, 102 - difficulty,
							16, 20, 3);

				// The Necromancer's chase lasts 1 to 1 + level/2 steps and overrides the timer set
				// above.
				stateTimer = App.randomBetween(1, 1 + (level >> 1)) * 20;
				break;

			case MONSTER_DEMON_LORD:
				effectLayer.sprites[auxIndex].state = 1;
				break;
			}

			break;

		case MST_CAST:
			stateTimer = (App.randomBetween(2, 4) + (level >> 2)) * 20;

			if (state != id)
				effectLayer.setAnimation(bodyIndex, animations, 32 - difficulty,
						16, 20, 3);

			switch (stage) {
			case MONSTER_GOBLIN_KING:
				effectLayer.sprites[auxIndex].state = 2;

				effectLayer.sprites[auxIndex].frame = (short) spriteSet
						.indexOfFrame(122 - difficulty);

				break;

			case MONSTER_NECROMANCER:
				if (state != id || phase == 3)
					effectLayer.setAnimation(auxIndex, animations, 102 - difficulty,
							16, 20, 3);

				break;

			case MONSTER_DEMON_LORD:
				effectLayer.sprites[auxIndex].state = 2;
				break;
			}

			break;
		}

		state = (byte) id;
		phase = 0;
	}

	/**
	 * Updates monster behavior, movement, and attack patterns.
	 */
	public final void update() {
		Sprite[] sprites;
		Sprite sprite;
		Frame frame;
		int x, y, vx, vy, sign, dx, dy, index, animId = 0;
		short playerX, playerY;
		boolean cast = false, down = false;

		sprites = effectLayer.sprites;

		// A body that is no longer shown is put back on the animation for the current
		// state.
		if ((sprite = sprites[bodyIndex]).state != 2) {
			switch (state) {
			case MST_REST:
				animId = 12;
				break;

			case MST_CHASE:
				animId = 22;
				break;

			case MST_CAST:
				animId = 32;
				break;
			}

			effectLayer.setAnimation(bodyIndex, animations, animId - difficulty,
					16, 20, 3);
		}

		if (pauseTimer > 0)
			pauseTimer--;

		// A new target is chosen only on the ground. While the aux sprite is in the air, the body
		// is held still.
		if (pauseTimer == 0) {
			if (verticalOffset == 0)
				moveTowardPlayer();
			else {
				velX = velY = 0;
				effectLayer.setVelocity(bodyIndex, 0, 0);
			}

			if (aggression > 0)
				aggression -= 5;
		}

		// Eases the sprite's real velocity a quarter of the way toward the target velocity each
		// frame, so a target of 1024 reached from 0 goes 256, 448, 592 and so on instead of
		// jumping.
		sprite.vx += (velX - sprite.vx) >> 2;
		sprite.vy += (velY - sprite.vy) >> 2;
		x = sprite.x >> 8;
		y = sprite.y >> 8;
		vx = sprite.vx >> 8;
		vy = sprite.vy >> 8;

		/* contour */
		frame = effectLayer.getFrame(bodyIndex);
		// bounds receives the body's hit box in screen space. The wall tests below shift it by one
		// frame of motion.
		SpriteSet.transformBox(frame.collisionBoxes[0], 0, x, y,
				sprites[bodyIndex].anchor, bounds);

		// bounce off walls
		if (stage != MONSTER_NECROMANCER) {
			if (App.gameScreen.path.findSegment(bounds[0] + vx, bounds[1],
					bounds[2] + vx, bounds[3], 2) != -1) {
				velX = -velX;
				sprites[bodyIndex].vx = -sprites[bodyIndex].vx;
				pauseTimer = 5;

				// Each bounce adds 10 aggression, up to about 100, and each new decision takes
				// away 5. Above 20, resting movement is more likely to wander across the arena.
				if (aggression < 100)
					aggression += 10;
			}

			if (App.gameScreen.path.findSegment(bounds[0], bounds[1] + vy,
					bounds[2], bounds[3] + vy, 2) != -1) {
				velY = -velY;
				sprites[bodyIndex].vy = -sprites[bodyIndex].vy;
				pauseTimer = 5;

				if (aggression < 100)
					aggression += 10;
			}
		}

		/* check pattern switch */
		if (stateTimer > 0)
			stateTimer--;

		// The state never changes while the aux sprite is in the air or during the landing stun.
		if (stateTimer == 0 && verticalOffset == 0 && stunTimer == 0) {
			pauseTimer = 0;

			if (state == MST_REST) {
				setState(App.randomBelow(100) < attackChance ? MST_CHASE : MST_CAST);
			} else
				setState(MST_REST);
		}

		/* aux pos/animation */
		if (x < App.gameScreen.player.getX()) {
			sign = 1;
			down = true;
		} else {
			sign = 0;
			down = false;
		}

		if (summonCount < maxSummons && state == MST_REST
				&& App.randomBelow(summonChance) == 0) {
			cast = true;
		}

		sprites[bodyIndex].anchor = (byte) sign;
		// The low bit of flip mirrors the body toward the player. The upper four bits are kept.
		sprites[bodyIndex].flip = (byte) ((sprites[bodyIndex].flip & 0xf0) | sign);

		if (auxIndex != -1) {
			if (stage == MONSTER_NECROMANCER) {
				verticalOffset += verticalSpeed;

				// When the fall ends below ground, a landing is counted only if the sprite was
				// moving down. Otherwise the offset is simply cleared.
				if (verticalOffset <= 0) {
					if (verticalSpeed < 0) {
						// landing: stop, shake and hit the player when under the aux sprite
						if (App.soundEnabled)
							GameCanvas.instance.vibrate(400);

						velX = velY = 0;
						effectLayer.setVelocity(bodyIndex, 0, 0);
						effectLayer.setFrame(auxIndex, 145 - 20 * difficulty,
								sign, 20);

						stunTimer = 10;
						pauseTimer = stunTimer;

						frame = effectLayer.getFrame(auxIndex);
						// The player is hit if they stand inside box 1 of the aux frame, placed at
						// the body position.
						SpriteSet.transformBox(frame.collisionBoxes[1], 0, x, y,
								sprites[auxIndex].anchor, bounds);

						playerX = App.gameScreen.player.getX();
						playerY = App.gameScreen.player.getY();

						if (playerX >= bounds[0] && playerY >= bounds[1]
								&& playerX <= bounds[2] && playerY <= bounds[3]) {
							App.gameScreen.player.onHit();
							// A hit ends the current state at once.
							stateTimer = 0;
						}
					}

					verticalSpeed = 0;
					verticalOffset = 0;
				} else
					verticalSpeed--;
			}

			effectLayer.setPosition(auxIndex, x, y - verticalOffset);
			sprites[auxIndex].anchor = (byte) sign;
		}

		/* attack */
		switch (stage) {
		case MONSTER_GOBLIN_KING:
			updateOrbiters();

			if (cast)
				spawnAt(-1, -1);

			if (state == MST_CAST && (GameScreen.tickCount & 3) == 0)
				effectLayer
						.acquireAnimated(GameScreen.animationBank, -1, 41, sprite.x >> 8,
								(sprite.y >> 8) - (10 + difficulty * 10),
								0, 0, 1);

			break;

		case MONSTER_WIZARD:
			if (phase == 2 && sprite.animFrame == 3) {
				phase = 0;
				dx = 10 + 12 * difficulty;
				dy = -(8 + 10 * difficulty);

				if ((sign & 1) == 0)
					dx = -dx;

				spawnAt(x + dx, y + dy);
			}

			if (cast && phase == 0) {
				phase = 2;
				velX = velY = sprite.vx = sprite.vy = 0;
				pauseTimer = 25;
				effectLayer.setAnimation(bodyIndex, animations, 22 - difficulty,
						16, 20, 4);
			}

			if (state == MST_CAST) {
				if (sprite.animFrame == 0)
					phase = 3;
				else {
					// The shot fires only once per animation cycle. Animation frame 0 arms phase 3,
					// and the next frame fires once and clears it.
					if (phase == 3) {
						dx = 10 + 12 * difficulty;
						dy = -(8 + 10 * difficulty);

						if ((sign & 1) == 0)
							dx = -dx;

						if ((index = enemyLayer.acquire(GameScreen.spriteBank, -1, 200, x
								+ dx, y + dy, 0, 22)) != -1) {
							vx = App.gameScreen.player.getX();
							vy = App.gameScreen.player.getY();
							enemyLayer.aimAt(index, App.randomBetween(vx - 10,
									vx + 10), App.randomBetween(vy - 10, vy + 10),
									3);
						}

						phase = 0;
					}
				}
			}

			break;

		case MONSTER_NECROMANCER:
			if (cast) {
				// jump: stop and launch the aux sprite upward
				phase = 3;
				velX = velY = 0;
				effectLayer.setVelocity(bodyIndex, 0, 0);
				effectLayer.setVelocity(auxIndex, 0, 0);
				effectLayer.setFrame(auxIndex, 146 - 20 * difficulty, sign, 20);
				pauseTimer = 20;
				dx = 7 + 7 * difficulty;
				dy = -(8 + 8 * difficulty);

				if (down)
					dx = -dx;

				spawnAt(x + dx, y + dy);
				break;
			}

			if (state == MST_CHASE && verticalOffset == 0) {
				if (stunTimer == 0) {
					effectLayer.setFrame(auxIndex, 147 - 20 * difficulty, sign, 20);
					moveTowardPlayer();
					// The jump speed follows the travel time, half of pauseTimer, with a minimum
					// of 10. A longer jump goes higher, so the landing roughly matches the
					// arrival.
					verticalSpeed = (short) (pauseTimer > 21 ? pauseTimer >> 1 : 10);
					break;
				}

				stunTimer--;
			}

			break;

		case MONSTER_DEMON_LORD:
		case MONSTER_GRIMLOCK:
			if (cast)
				spawnAt(-1, -1);

			if (state == MST_CAST) {
				if (sprite.animFrame == 0)
					phase = 3;
				else if (sprite.animFrame == 2) {
					if (phase == 3) {
						if (stage == MONSTER_DEMON_LORD) {
							dx = -14 - 11 * difficulty;
							dy = 4 + 2 * difficulty;
							animId = 200;
							index = 25;
						} else {
							dx = -10 - 10 * difficulty;
							dy = 3 + 3 * difficulty;
							animId = 102 - difficulty;
							index = 24;
						}

						if (down)
							dx = -dx;

						if ((animId = effectLayer
								.acquireAnimated(animations, -1, animId, x + dx, y
										+ dy, sprite.anchor,
										index, 1)) != -1) {
							// The shot flies horizontally at 5 pixels per frame toward the
							// player's side, with a random vertical drift of -2 to 2 pixels.
							effectLayer.setVelocity(animId, (down ? 5 : -5) << 8,
									App.randomBetween(-2, 2) << 8);
						}

						phase = 0;
					}
				}
			}

			break;
		}

		/* map effects */
		updateProjectiles();
	}

	private void updateOrbiters() {
		int dx, dy;
		Sprite orbital, sprite;

		// radius
		if (currentRadius != targetRadius) {
			if (currentRadius > targetRadius)
				currentRadius--;
			else
				currentRadius++;
		} else {
			if (state == MST_CHASE)
				targetRadius = App.randomBetween(15 + 10 * difficulty + 10, 60 + 10
						* difficulty);
			else
				targetRadius = 15 + 10 * difficulty;
		}

		// Together with the step above, the radius moves by up to 2 per frame, and it settles once
		// it equals the target.
		currentRadius += App.sign(targetRadius - currentRadius);

		sprite = effectLayer.sprites[bodyIndex];

		for (int i = angles.length - 1; i >= 0; i--) {
			orbital = effectLayer.sprites[spriteOffset + i];

			angles[i] = (short) ((angles[i] + 5) % 360);

			// sinTable is indexed at angle+90 for the cosine. The angle stays below 360, so the
			// table must have at least 450 entries.
			dx = (currentRadius * App.sinTable[angles[i] + 90]) >> 8;
			dy = (currentRadius * App.sinTable[angles[i]]) >> 8;

			// The depth offset ranges over -1..1 as the orbiter moves round the back and front.
			// This divides by currentRadius, so the radius must never be 0.
			orbital.frame = (short) (orbitOffset + dy * 3 / 2 / currentRadius);
			orbital.x = sprite.x + (dx << 8);
			// The vertical offset is squashed to two thirds so the orbit looks like a flattened
			// ellipse.
			orbital.y = sprite.y - (((dy << 1) / 3) << 8);
		}
	}

	private void updateProjectiles() {
		int speed = 0, scale = 0, dx, dy;
		short playerX, playerY;
		Sprite sprite;
		SpriteManager layer;

		for (int id = 2; id <= 3; id++) {
			for (int i = (layer = GameScreen.unitGroups[id]).count - 1; i >= 0; i--) {
				if ((sprite = layer.sprites[i]).state == 1) {
					switch (sprite.kind) {
					case 12:
						speed = 1;
						scale = 1;

						switch (stage) {
						case MONSTER_GOBLIN_KING:
						case MONSTER_NECROMANCER:
						case MONSTER_DEMON_LORD:
						case MONSTER_GRIMLOCK:
							speed = App.randomBetween(1, 2) + level / 5;
							scale = 3;
							break;

						case MONSTER_WIZARD:
							speed = App.randomBetween(2, 3) + (level >> 2);
							scale = 6 - speed;
							break;
						}

						playerX = App.gameScreen.player.getX();
						playerY = App.gameScreen.player.getY();
						dx = playerX - (sprite.x >> 8);
						dy = playerY - (sprite.y >> 8);

						switch (stage) {
						case MONSTER_GOBLIN_KING:
						case MONSTER_NECROMANCER:
						case MONSTER_DEMON_LORD:
							layer.aimAt(i, playerX, playerY, speed);

							if (stage == MONSTER_NECROMANCER)
								sprite.vx = -sprite.vx;

							// A minimum of 160, about 0.6 pixels per frame, on each axis keeps a
							// projectile aimed straight at the player from stalling on that axis.
							if (Math.abs(sprite.vx) < 160)
								sprite.vx = 160 * App.sign(dx);

							if (Math.abs(sprite.vy) < 160)
								sprite.vy = 160 * App.sign(dy);

							break;

						case MONSTER_WIZARD:
							sprite.vx = speed << 8;

							if ((effectLayer.sprites[bodyIndex].anchor & 1) == 0)
								sprite.vx = -sprite.vx;

							sprite.vy = App.randomBetween(180, 230) * speed
									* App.sign(dy);

							break;

						case MONSTER_GRIMLOCK:
							layer.setVelocity(i, 0, speed << 8);
							break;
						}

						layer.setAnimation(i, animations, (difficulty == 2 ? 300
								: 301), App.sign(sprite.vx) == 1 ? 1 : 0, 21,
								scale);
						break;

					case 13:
						layer.setAnimation(i, GameScreen.animationBank, 50,
								sprite.flip, 41, 2);
						App.gameScreen.chaserIndex = i;
						// chaserIndex must be set before updateTarget, because it points the
						// chaser's target at this sprite.
						App.gameScreen.updateTarget(true);
						break;
					}
				} else {
					switch (sprite.kind) {
					case 21:
						if (stage != MONSTER_GRIMLOCK
								&& !App.gameScreen.path.containsPoint(
										sprite.x + sprite.vx >> 8,
										sprite.y >> 8)) {
							sprite.vx = -sprite.vx;
							sprite.anchor ^= 1;
							sprite.flip ^= 1;
						}

						if (!App.gameScreen.path.containsPoint(sprite.x >> 8,
								sprite.y + sprite.vy >> 8)) {
							// Grimlock minions die at the vertical edge, and summonCount drops so
							// a new minion can be summoned.
							if (stage == MONSTER_GRIMLOCK) {
								layer.setVelocity(i, 0, 0);
								layer.setAnimation(i, GameScreen.animationBank, 22, 0, 27, 2);
								summonCount--;
							} else
								sprite.vy = -sprite.vy;
						}

						break;

					case 22:
					case 24:
					case 25:
						if (!App.gameScreen.path.containsPoint(sprite.x >> 8,
								sprite.y >> 8)) {
							layer.setVelocity(i, 0, 0);

							switch (sprite.kind) {
							case 22:
								layer.setAnimation(i, GameScreen.animationBank, 40, 0, 23, 2);
								break;

							case 24:
								layer.setAnimation(i, GameScreen.animationBank, 20, 0, 0, 2);
								break;

							case 25:
								layer.setAnimation(i, animations, 201, 0, 26, 2);
								break;
							}
						}

						break;
					}
				}
			}
		}
	}
}
