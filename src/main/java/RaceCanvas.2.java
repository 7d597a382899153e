import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends Canvas implements Runnable {
	private int screenWidth;
	private int screenHeight;
	private final int selectKey;
	private final byte keyUp;
	private final byte keyDown;
	private final byte keyLeft;
	private final byte keyRight;
	private byte timeStep;
	private boolean didKeyPress;
	private boolean inputLocked;
	private boolean airborne;
	private boolean skidding;
	private boolean spinning;
	private boolean raceStarted;
	private boolean pointDistance;
	private boolean shakeRoad;
	private boolean atFinish;
	private boolean stageDone;
	private boolean falling;
	private boolean drawing;
	private boolean gameOver;
	private boolean choosingLevel;
	private boolean locked;
	private boolean frozen;
	private boolean active;
	private boolean clampToRoad;
	private boolean confirmExit;
	private boolean animDirection;
	private boolean resetPending;
	private Image[] sprites;
	private long raceTime;
	private long[] recordTimes;
	private int levelIndex;
	private int pauseOption;
	private int menuState;
	private byte level;
	private int keyHit;
	private int menuBase;
	private int frameCount;
	private int leftTarget;
	private int rightTarget;
	private int edgeLimit;
	private int side;
	private int turnDirection;
	private int rowsPerTickPlus;
	private int strikeLimit;
	private int strikes;
	private int roadAngle;
	private int roadOffset;
	private int leftProgress;
	private int rightProgress;
	private int sinkDepth;
	private int tickCount;
	private int frameDelay;
	private int enemyZ5;
	private int x;
	private int stepCount;
	private int[] leftEdge;
	private int[] rightEdge;
	private int[] horizonPoint;
	private int[] rightHill;
	private int[] leftHill;
	private int[] centerHill;
	private int[] leftPoint;
	private int[] rightPoint;
	private int[] leftTree;
	private int[] rightTree;
	private int[] leftMarker;
	private int[] rightMarker;
	private int[][] trackSections;
	private byte screenMode;
	private byte delay;
	private byte subState;
	private byte roadWidth;
	private String[] tabs;
	private StageDialogue tab;
	private InitialDmid midlet;
	private Car player;
	private Car rival;
	private String carNames;
	private String statusText;
	private Image[] carImage;
	private String[] carName;
	private int optionRow;
	private int selectedCar;
	private int extraCount;
	private String title;
	private int gauge;

	/** Handle some pause menu functionality.*/
	private void canvasanimate() {
		if(delay < 10) ++delay;
	
		// On key codes 50 and 56 (Canvas.KEY_NUM2 and KEY_NUM8) and the two negative codes,
		// menuBase flips between 0 and 1 at most every 6 frames.
		if(rowsPerTickPlus == 56 || rowsPerTickPlus == -6 || rowsPerTickPlus == 50 || rowsPerTickPlus == -1)
			if(delay > 5) {
				delay = 0;
				menuBase = menuBase == 0 ? 1 : 0;
			}
			
		// The sound toggle acts only while menuBase is 0. Resetting delay stops one press from
		// toggling twice.
		if((rowsPerTickPlus == -2 || rowsPerTickPlus == 52) && delay > 5 && menuBase == 0) {
			if(!inputLocked) {
				inputLocked = true;
				if(pointDistance)
					turnOffSound(inputLocked);
			}
			else if(inputLocked) {
				inputLocked = false;
				sndClose();
			}
			delay = 0;
		}
		
		if((rowsPerTickPlus == -5 || rowsPerTickPlus == 54) && delay > 5 && menuBase == 0) {
			if(!inputLocked) {
				inputLocked = true;
				if(pointDistance)
					turnOffSound(inputLocked);
			}
			else if(inputLocked) {
				inputLocked = false;
				sndClose();
			}
			delay = 0;
		}
			
		// Leaving needs a longer wait than moving, and the menu returns to state 1 if paused,
		// otherwise 0.
		if((rowsPerTickPlus == -21 || (menuBase == 1 && (rowsPerTickPlus == -22 || rowsPerTickPlus == -20))) && delay > 9) {
			delay = 0;
			menuState = pointDistance ? 1 : 0;
		}
	}
	
	/** Advances the stage script and moves on to the next level when the script ends.*/	
	private void RateofClimb() {
		// enemyZ5 acts as a divider. The script only steps once it reaches 10, and it is reset
		// here, not incremented.
		if(enemyZ5 < 10) return;
		enemyZ5 = 0;
		if(tab.climb) {
			tab.startTime++;
			tab.climb = false;
			tab.sleepTime = 0;
			animDirection = !animDirection;
		}
		else tab.sleepTime = tab.speed;
		if(tab.startTime >= tab.getStageScript(keyHit).length) {
			// While gameOver is false, a finished script waits here and leaves position,
			// revolution and want untouched.
			if(!gameOver) return;
			tab.startTime = 0;
			gameOver = false;
			level++;
			// Unlock the reached level and store the records
			if(roadWidth < level && roadWidth <= 8 && level <= 8) {
				roadWidth = level;
				midlet.paint(roadWidth, recordTimes);
			}
			// Each level has its own script index: level 3 gives 3 * 2 - 1 = 5.
			keyHit = level * 2 - 1;
		}
		tab.position = 0;
		tab.revolution = 0;
		tab.want = 0;
	}
	
	/** Selection of a tab, or of a level while the level choice is open. */
	private void canvasLogic() {
		if(delay < 10) ++delay;
		
		if(rowsPerTickPlus == 54 || rowsPerTickPlus == -5 || rowsPerTickPlus == -6) {
			if(delay > 5) {
				delay = 0;
				if(choosingLevel) {
					level++;
					// While choosing, the level wraps within 0 to roadWidth, which holds the
					// highest unlocked level.
					if(level > roadWidth) level = 0;
					return;
				}
				levelIndex += 1;
				if(levelIndex >= tabs.length) levelIndex = 0;
				return;
			}
		}
			
		if(rowsPerTickPlus == 52 || rowsPerTickPlus == -2 || rowsPerTickPlus == -1) {
			if(delay > 5) {
				delay = 0;
				if(choosingLevel) {
					level--;
					if(level < 0) level = roadWidth;
					return;
				}
				levelIndex -= 1;
				if(levelIndex < 0) levelIndex = tabs.length - 1;
				return;
			}
		}
		
		if(rowsPerTickPlus == -21 && choosingLevel) {
			choosingLevel = false;
		}
	}
	
	/** Take care all the menu related activities.*/
	private void main2() {
		// delay counts to 16 here because changing the car needs more than 15 frames, while moving
		// between rows needs more than 5.
		if(delay < 0x10) delay++;
		
		if(rowsPerTickPlus == 50 || rowsPerTickPlus == -1) {
			if(delay > 5) {
				optionRow--;
				// optionRow cycles through rows 0 to 3.
				if(optionRow < 0) optionRow = 3;
				delay = 0;
			}
		}
			
		if(rowsPerTickPlus == 56 || rowsPerTickPlus == -6) {
			if(delay > 5) {
				optionRow++;
				if(optionRow > 3) optionRow = 0;
				delay = 0;
			}
		}
		
		switch(optionRow) {
		case 0:
			if(rowsPerTickPlus == 52 || rowsPerTickPlus == -2) {
				if(delay > 15) {
					delay = 0;
					selectedCar = (selectedCar < carName.length - 1) ? selectedCar + 1 : 0;
				}
			}
			
			if(rowsPerTickPlus == 54 || rowsPerTickPlus == -5) {
				if(delay > 15) {
					delay = 0;
					selectedCar = (selectedCar > 0) ? selectedCar - 1 : carName.length - 1;
				}
			}
			
			// delay was incremented on entry, so it is 0 here only when a key reset it during this
			// call, and the car images reload once per change rather than every frame.
			if(delay == 0) {
				// Cars 0, 3 and 4 share one image set, as do cars 1 and 5. An index outside 0 to 5
				// keeps the previous carNames.
				if(selectedCar == 0 || selectedCar == 3 || selectedCar == 4) carNames = "ae";
				else if(selectedCar == 1 || selectedCar == 5) carNames = "gt";
				else if(selectedCar == 2) carNames = "fc";
				carImage = loadLevel(carNames, 11);
			}
			break;
		case 1:
			if(rowsPerTickPlus == 52 || rowsPerTickPlus == -2) {
				if(delay > 5) {
					delay = 0;
					// Here the level wraps within 1 to roadWidth. In canvasLogic it wraps within 0
					// to roadWidth.
					if(level > 1) level -= 1;
					else level = roadWidth;
					break;
				}
			}
			
			if(rowsPerTickPlus == 54  || rowsPerTickPlus == -5) {
				if(delay > 5) {
					delay = 0;
					if(level < roadWidth) level += 1;
					else level = 1;
				}
			}
			break;
		default:
			break;
		}
			
		if(rowsPerTickPlus == -22) {
			if(optionRow == 3) {
				releaseMenu();
				menuState = 0;
			}
			else if(optionRow == 2) {
				didKeyPress = true;
				menuState = 5;
			}
		}
		
		if(rowsPerTickPlus == -21) {
			releaseMenu();
			menuState = 0;
		}
	}
	
	/**Update the game variables like time pause etc.*/
	private void update() {
		if(drawing) return;
		
		// While paused, only pause menu navigation runs, and race time does not advance.
		if(pointDistance) {
			if(delay < 15) ++delay;
			
			if(rowsPerTickPlus == 50 || rowsPerTickPlus == -1) {
				if(delay > 10) {
					delay = 0;
					pauseOption--;
					// pauseOption wraps within 0 to 4, matching the cases in goMenu.
					if(pauseOption < 0) pauseOption = 4;
					return;
				}
			}
			
			if(rowsPerTickPlus == 56 || rowsPerTickPlus == -6) {
				if(delay > 10) {
					delay = 0;
					pauseOption++;
					if(pauseOption > 4) pauseOption = 0;
				}
			}
			return;
		}
		
		if(!raceStarted) return;
		
		// Race time grows by timeStep once per update while racing.
		if(!drawing && raceStarted && !pointDistance)
			raceTime += (long)timeStep;
		
		// The track moves with the angle from the previous frame, before this frame's key is
		// applied.
		update2();
		
		if(rowsPerTickPlus == 50 || rowsPerTickPlus == 53 || rowsPerTickPlus == -1 || rowsPerTickPlus == -20) {
			// Off the straight, accelerating is refused while leaning below -45 at a speed of 110
			// or more.
			if(side != 0 && player.getAngle() < -45 && player.getSpeed() >= 110)
				return;
			player.accelerate();
		}
		else if(rowsPerTickPlus == 56 || rowsPerTickPlus == -6) {
			player.brake();
			player.setPose(3);
		}
		else if(rowsPerTickPlus == 54 || rowsPerTickPlus == -5) {
			// Steering needs a positive speed, so a stopped car cannot turn.
			if(player.getSpeed() <= 0) return;
			player.setPose(1);
			switch(side) {
			case 0:
				player.addAngle(5);
				break;
			case 1:
				steerRightOnHill();
				break;
			case 2:
				steerRightOnSlope();
				break;
			case 3:
				steerRightOnRoad();
				break;
			}
		}
		else if(rowsPerTickPlus == 52 || rowsPerTickPlus == -2) {
			if(player.getSpeed() <= 0) return;
			player.setPose(1);
			switch(side) {
			case 0:
				player.addAngle(-5);
				break;
			case 1:
				steerLeftOnHill();
				break;
			case 2:
				steerLeftOnSlope();
				break;
			case 3:
				steerLeftOnRoad();
				break;
			}
		}
		else if(rowsPerTickPlus == -100) {
			player.setPose(1);
			// No key held: let the steering drift back to straight
			if(side == 0 && !pointDistance) {
				if(player.getAngle() < 0) player.addAngle(2);
				else player.addAngle(-2);
				// Snaps to straight near zero: an angle of 1 becomes -1 after the step and is then
				// zeroed.
				if(Math.abs(player.getAngle()) < 2) player.addAngle(-player.getAngle());
			}
		}
	}
	
	/** Runs the chosen entry of the pause menu. */	
	private void goMenu() {
		// While the exit confirmation is shown, menu choices are ignored.
		if(confirmExit) return;
		
		switch(pauseOption) {
		case 0:
			pointDistance = false;
			break;
		case 1:
			if(didKeyPress) {
				menuState = 5;
			} else {
				confirmExit = true;
			}
			break;
		case 2:
			menuBase = 0;
			menuState = 3;
			delay = 0;
			break;
		case 3:
			prepareRestart();
			menuState = 4;
			delay = 0;
			break;
		case 4:
			// Flags are cleared and sound is closed before the stage is cleared and the main menu
			// is loaded.
			choosingLevel = false;
			resetPending = true;
			active = false;
			sndClose();
			clearStage();
			loadMainMenu();
			menuState = 0;
			break;
		default:
			break;
		}
	}
	
	/** Moves the track according to the kind of the current section. */
	private void update2() {
		if(drawing) return;
		
		// A status of -1, a lock or a car that cannot move freezes the track.
		if(player.getStatus() != -1 && !locked && player.canMove())
			switch(side) {
			case 0:
				onb3();
				break;
			case 1:
				carSetName();
				break;
			case 2:
				onb4();
				break;
			case 3:
				if(shakeRoad)
					carAngle3();
				else
					onb5();
				break;
			}
	}
	
	/** Straight section: slides the car with the steering and moves the scenery. */
	private void onb3() {
		// Between -10 and 10 degrees the car does not slide sideways.
		if(inRange(player.getAngle(), 10, 25) && !frozen) player.move(3, 0);
		else if(player.getAngle() >= 25 && !frozen) player.move(5, 0);
		else if(inRange(player.getAngle(), -25, -10) && !frozen) player.move(-3, 0);
		else if(player.getAngle() < -25 && !frozen) player.move(-5, 0);
		
		// sinkDepth grows one row per frame up to screenHeight. Once the car is above it, drawing
		// is set and every update stops.
		if(falling) {
			if(sinkDepth < screenHeight) sinkDepth++;
			if(player.getY() < sinkDepth) drawing = true;
		}
		else if(player.getDistance() < trackSections[player.getSection()][0] * 10 - 5) {
			airborne = false;
			player.advance();
		}
		else if(player.getDistance() == trackSections[player.getSection()][0] * 10 - 5) {
			player.advance();
			startSection(trackSections[player.getSection()][1]);
		}
		else if(player.getDistance() > trackSections[player.getSection()][0] * 10 - 10) {
			if(atFinish) {
				finishStage();
				return;
			}
			if(turnDirection == 0) {
				if(shakeRoad) {
					leftPoint[1]++;
					rightPoint[1]++;
					// leftPoint[1] and rightPoint[1] index the edge tables by screen row, so
					// leftEdge and rightEdge must hold an entry for every row these counters
					// reach.
					leftPoint[0] = leftEdge[leftPoint[1]];
					rightPoint[0] = rightEdge[rightPoint[1]];
					int rise = rightPoint[1] - rightMarker[1];
					// Fixed point offset of the road markers for the current angle
					int shift = sinFixed(roadAngle + 50) * (rise << 8) >> 16;
					leftMarker[0] = leftPoint[0] - shift;
					// The two markers are always 10 pixels apart.
					rightMarker[0] = leftMarker[0] + 10;
				} else if(centerHill[1] < screenHeight) {
					centerHill[1] += 3;
					rightHill[0] += 4;
					rightHill[1] += 2;
				} else {
					leftHill[0]--;
					leftHill[1] += 2;
					centerHill[0]--;
					centerHill[1] += 2;
					horizonPoint[1]++;
				}
			}
			if(turnDirection == 1) {
				if(shakeRoad) {
					leftPoint[1]++;
					rightPoint[1]++;
					leftPoint[0] = leftEdge[leftPoint[1]];
					rightPoint[0] = rightEdge[rightPoint[1]];
					int rise = leftPoint[1] - leftMarker[1];
					int shift = sinFixed(roadAngle) * (rise << 8) >> 16;
					leftMarker[0] = leftPoint[0] + shift;
					rightMarker[0] = leftMarker[0] + 10;
				} else if(rightHill[1] < screenHeight) {
					rightHill[1] += 3;
					centerHill[0] -= 4;
					centerHill[1] += 2;
				} else {
					horizonPoint[0]++;
					horizonPoint[1] += 2;
					rightHill[0]++;
					rightHill[1] += 2;
					leftHill[1]++;
				}
			}
		}
	}
	
	/** Bend section: scrolls the road edges and the scenery through the bend. */
	private void carSetName() {
		if(turnDirection == 0) {
			if(shakeRoad) {
				// Markers and points move one row per frame until edgeLimit, then the points move
				// 3 rows at a time.
				if(leftMarker[1] < edgeLimit) {
					leftMarker[1]++;
					rightMarker[1]++;
					leftPoint[1]++;
					rightPoint[1]++;
					leftProgress++;
					rightProgress++;
				} else {
					rightPoint[1] += 3;
					rightProgress++;
					if(leftPoint[1] < screenHeight) {
						leftProgress += 3;
						leftPoint[1] += 3;
					}
				}
				// Rows are only looked up while they stay within screenHeight, so the edge tables
				// need screenHeight + 1 entries.
				if(leftPoint[1] <= screenHeight) leftPoint[0] = leftEdge[leftPoint[1]];
				if(rightPoint[1] <= screenHeight) rightPoint[0] = rightEdge[rightPoint[1]];
				// Leaning past the bend angle pushes strikes over strikeLimit at once.
				if(player.getAngle() <= -roadAngle) strikes = strikeLimit + 1;
			} else {
				leftPoint[0]++;
				leftTree[0] += 3;
				leftTree[1] += 3;
				leftProgress++;
				horizonPoint[1]++;
				centerHill[1]++;
				// rightHill stops moving right 10 pixels past the screen edge.
				if(rightHill[0] < screenWidth + 10) rightHill[0] += 3;
				rightHill[1]++;
				rightPoint[0] += 4;
				if(centerHill[1] > screenHeight) {
					leftHill[1] += 2;
					centerHill[1] += 3;
				}
				rightTree[0] -= 5;
			}
		} else if(turnDirection == 1) {
			if(shakeRoad) {
				if(leftMarker[1] < edgeLimit) {
					leftMarker[1]++;
					rightMarker[1]++;
					leftPoint[1]++;
					rightPoint[1]++;
					leftProgress++;
					rightProgress++;
				} else {
					leftPoint[1] += 3;
					leftProgress++;
					if(rightPoint[1] < screenHeight) {
						rightPoint[1] += 3;
						rightProgress += 2;
					}
				}
				if(leftPoint[1] <= screenHeight) leftPoint[0] = leftEdge[leftPoint[1]];
				if(rightPoint[1] <= screenHeight) rightPoint[0] = rightEdge[rightPoint[1]];
				// In a right bend, a bend of 21 or more always counts as over the limit, whatever
				// the car's angle.
				if(player.getAngle() >= roadAngle || roadAngle >= 21) {
					player.addAngle(12);
					strikes = strikeLimit + 1;
				}
			} else {
				rightPoint[0]--;
				rightTree[0]--;
				rightTree[1]++;
				rightProgress++;
				leftHill[1]++;
				rightHill[1]++;
				if(centerHill[0] > -10) centerHill[0] -= 3;
				centerHill[1]++;
				leftPoint[0] += 4;
				if(rightHill[1] > screenHeight) {
					horizonPoint[1] += 2;
					rightHill[1] += 3;
				}
				if(rightPoint[1] <= screenHeight - 30) {
					rightPoint[1] += 2;
					rightTree[1] += 2;
					rightProgress += 2;
				}
				leftTree[0] -= 5;
			}
		}
	}
	
	/** Slope section: pushes the car by its steering angle and counts strikes for leaning too far. */
	private void onb4() {
		if(shakeRoad) {
			// A slope on a shaking road exceeds the strike limit at once and hands over to the
			// road handling.
			strikes = strikeLimit + 1;
			side = 3;
			return;
		}
		updateSlope();
		if(turnDirection == 0) {
			if(!skidding && !spinning && !frozen) {
				if(inRange(player.getAngle(), -15, 0)) player.move(0, -3);
				else if(inRange(player.getAngle(), -30, -15)) player.move(0, -2);
				else if(inRange(player.getAngle(), -45, -30)) player.move(0, -1);
				else if(inRange(player.getAngle(), 0, 25)) player.move(1, -3);
				else if(inRange(player.getAngle(), 25, 45)) player.move(2, -2);
				else if(player.getAngle() > 45) player.move(3, -2);
			}
			// Leaning 30 to 45 degrees against the slope costs one strike per frame, and beyond 45
			// it costs two.
			if(inRange(player.getAngle(), -45, -30)) strikes++;
			if(player.getAngle() < -45) strikes += 2;
		} else if(turnDirection == 1) {
			if(!skidding && !spinning && !frozen) {
				if(inRange(player.getAngle(), 0, 15)) player.move(0, -3);
				else if(inRange(player.getAngle(), 15, 30)) player.move(0, -2);
				else if(inRange(player.getAngle(), 30, 45)) player.move(0, -1);
				else if(inRange(player.getAngle(), -25, 0)) player.move(-1, -3);
				else if(inRange(player.getAngle(), -45, -25)) player.move(-2, -2);
				else if(player.getAngle() < -45) player.move(-3, -2);
			}
			if(inRange(player.getAngle(), 30, 45)) strikes++;
			if(player.getAngle() > 45) strikes += 2;
		}
	}
	
	/** Moves the road markers towards their targets and keeps the rival inside the road edges. */
	private void carAngle3() {
		if(turnDirection == 0) {
			if(clampToRoad) {
				// The rival is only clamped when its row is within 5 of an edge point's row.
				if(inRange(rival.getY(), leftPoint[1] - 5, leftPoint[1] + 5) && rival.getX() < leftPoint[0])
					rival.move(leftPoint[0] - rival.getX(), 0);
				if(inRange(rival.getY(), rightPoint[1] - 5, rightPoint[1] + 5) && rival.getX() + rival.getWidth() > rightPoint[0])
					rival.move(rival.getX() + rival.getWidth() - rightPoint[0], 0);
			}
			// Markers move 7 pixels per frame and can pass their target by up to 6. The turn
			// finishes only when both have reached or passed it.
			if(leftMarker[0] < leftTarget) leftMarker[0] += 7;
			if(rightMarker[0] < rightTarget) rightMarker[0] += 7;
			// The road edges only move every fourth frame
			if(frameDelay >= 3) {
				roadOffset++;
				// Edge points stop advancing once they reach the screen sides.
				if(leftPoint[0] > 0) {
					leftPoint[1]++;
					leftPoint[0] = leftEdge[leftPoint[1]];
				}
				if(rightPoint[0] < screenWidth) {
					rightPoint[1]++;
					rightPoint[0] = rightEdge[rightPoint[1]];
				}
				frameDelay = 0;
			} else frameDelay++;
			if(leftMarker[0] >= leftTarget && rightMarker[0] >= rightTarget) finishTurn();
		} else if(turnDirection == 1) {
			if(clampToRoad) {
				if(inRange(rival.getY(), leftPoint[1] - 5, leftPoint[1] + 5) && rival.getX() < leftPoint[0])
					rival.move(leftPoint[0] - rival.getX(), 0);
				if(inRange(rival.getY(), rightPoint[1] - 5, rightPoint[1] + 5) && rival.getX() + rival.getWidth() > rightPoint[0])
					rival.move(rival.getX() + rival.getWidth() - rightPoint[0], 0);
			}
			if(leftMarker[0] > leftTarget) leftMarker[0] -= 7;
			if(rightMarker[0] > rightTarget) rightMarker[0] -= 7;
			if(frameDelay >= 3) {
				roadOffset--;
				if(leftPoint[0] > 0) {
					leftPoint[1]++;
					leftPoint[0] = leftEdge[leftPoint[1]];
				}
				if(rightPoint[0] < screenWidth) {
					rightPoint[1]++;
					rightPoint[0] = rightEdge[rightPoint[1]];
				}
				frameDelay = 0;
			} else frameDelay++;
			if(leftMarker[0] <= leftTarget && rightMarker[0] <= rightTarget) finishTurn();
		}
	}
}
