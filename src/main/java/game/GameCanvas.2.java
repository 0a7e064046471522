/*
 * Runs one frame of the game's top-level state machine: update() first commits any requested phase
 * and sub-state change, then runs an input pass, a logic pass and a drawing pass, each only while
 * no further phase change is pending. The phase lives in animationDelays, with index 0 the running
 * phase and index 1 the requested one, so requesting a phase during input skips that frame's logic
 * and drawing and takes effect on the next call. The phases cover a timed splash sequence,
 * loading, a seven-entry main menu with stacked dialogs, gameplay, confirmation screens and a
 * transition. Keys come from a KeyState object, dialogs are Widget trees from UiManager held in a
 * slot array and indexed by an ObjectStack, and all drawing goes to the GameScreen host.
 */
package game;

import javax.microedition.lcdui.Image;

import unnamed.EventHandler;
import unnamed.TextBox;
import unnamed.UiManager;
import unnamed.Widget;

/**
 * Implements EventHandler so it can pass itself to UiManager.forCanvas whenever a dialog layout
 * is loaded.
 */
public final class GameCanvas extends GameData implements EventHandler {
    /**
     * Phase numbers compared against animationDelays[0]; phases 3, 5, 8, 12 and 30 appear as bare
     * numbers in the switches below.
     */
    private static final int PHASE_HELP = 6;
    private static final int PHASE_LOAD = 11;
    private static final int PHASE_TRANSITION = 38;
    private static final int PHASE_INFO_CHECK = 41;
    private static final int PHASE_ENTRY_CHECK = 40;
    private static final int PHASE_EXIT_CHECK = 29;
    private static final int PHASE_STATUS_PANEL = 21;
    private static final int PHASE_TITLE = 4;
    /**
     * View size handed to ActorMover.initHero for the menu's hero animation.
     */
    private static final int VIEW_WIDTH = 120;
    private static final int VIEW_HEIGHT = 160;
    /**
     * Eight identical type strings handed to the SoundManager built when phase 8 runs.
     */
    private static final String[] MUSIC_NAMES = {
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi"
    };
    private int bonus = 0;
    private int cursorY = 10;

    /**
     * One frame: commit pending changes, prune closed dialogs, then input, logic, key-state
     * advance and drawing, in that order.
     */
    public final void update() {
        // Any exception ends the frame early and is only printed, which also skips that frame's
        // key-state advance and drawing; the next call runs normally.
        try {
            if (this.hitCount > 0) {
                --this.hitCount;
            }

            // Commits a phase requested last frame, so the rest of this frame runs in the new
            // phase.
            if (this.animationDelays[1] != this.animationDelays[0]) {
                this.animationDelays[0] = this.animationDelays[1];
            }

            // In gameplay with sub-state 0 the first player's direction is cleared at the start of
            // every frame, before input is read.
            if (this.animationDelays[0] == 30 && this.state[0] == 0) {
                this.players[0].direction = -1;
            }

            // A sub-state change is committed here and restarts the hitCount countdown; phase 21
            // entry sets state to -1 and 0 so this fires on the next frame.
            if (this.state[1] != this.state[0]) {
                this.hitCount = 1;
                this.state[0] = this.state[1];
            }

            // drop closed dialogs from the top of the queue
            while ((this.dialogs[(Integer) this.eventQueue.peek()]) == null) {
                this.eventQueue.pop();
            }

            // input
            if (animationDelays[1] == animationDelays[0]) {
                // Index 0 holds pressed keys and index 1 held keys; only index 0 is tested below,
                // against KeyState.bitMasks entries.
                int[] keys = new int[]{this.audio.getPressed(), this.audio.getHeld()};
                if (paused) {
                    // Resume needs at least 11 paused frames, since logoIndex rises once per frame
                    // in the logic pass, plus a press on mask 7.
                    if (logoIndex > 10 && (keys[0] & KeyState.bitMasks[7]) != 0) {
                        paused = false;
                        logoIndex = 0;
                        // Back in gameplay sub-state 0, the key state is set to 4 and the first
                        // player's movement is cleared so no direction carries over from before
                        // the pause.
                        if (animationDelays[0] == 30 && state[0] == 0) {
                            this.audio.setState((byte) 4);
                            players[0].direction = -1;
                            players[0].pendingDir = -1;
                        }

                        SoundManager.resumeMusic();
                        // Resets the key state after music resumes so the resuming press is not
                        // taken as game input.
                        this.audio.reset();
                    }
                } else if (animationDelays[0] == 30) {
                    this.handleInput(keys);
                } else {
                    // Phases 29, 40 and 41 pass 3, 2 and 1 to handleKey, matching the number the
                    // drawing pass gives drawExitScreen for the same phase.
                    switch (animationDelays[0]) {
                        case 12:
                            // While the intro animation runs, the only input is mask 14, which
                            // ends it and places the hero with the final stage's arguments 2 and
                            // 1.
                            if (this.actionPhase != -1) {
                                if ((keys[0] & KeyState.bitMasks[14]) != 0) {
                                    this.actionPhase = -1;
                                    ActorMover.initHero(introScreen, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 2, 1);
                                }
                                break;
                            }
                            // Menu input only runs while flagTable[4] is 1.
                            if (flagTable[4] == 1) {
                                int top = (Integer) this.eventQueue.peek();
                                // No entry open: mask 6 opens the highlighted entry by copying
                                // flagTable[0] into flagTable[2]; the branches below then act on
                                // that number.
                                if (flagTable[2] == 0) {
                                    if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                        flagTable[2] = flagTable[0];
                                        if (flagTable[2] == 1) {
                                            this.audio.setState((byte) 2);
                                        } else if (flagTable[2] == 4) {
                                            // Starts the entry 4 selection from the stored value,
                                            // so leaving without confirming leaves currentMap as
                                            // it was.
                                            currentIndex2 = currentMap;
                                            dialogs[40] = UiManager.forCanvas(this).loadWidget("/misic.uid");
                                            eventQueue.push(new Integer(40));
                                        } else if (flagTable[2] == 5) {
                                            dialogs[41] = UiManager.forCanvas(this).loadWidget("/help.uid");
                                            dialogs[41].find("textbox0")
                                                    .setText("\u6218\u6597\u4e2d\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u79fb\u52a8,4\u952e\u5411\u5de6\u79fb\u52a8,6\u952e\u5411\u53f3\u79fb\u52a8,8\u952e\u5411\u4e0b\u79fb\u52a8,5\u952e\u4f7f\u7528\u4e3b\u6b66\u5668,9\u952e\u4f7f\u7528\u526f\u6b66\u5668,0\u952e\u67e5\u770b\u5730\u56fe\uff0c\u53cc\u51fb\u65b9\u5411\u952e2\uff0c4\uff0c6\uff0c8\u4f7f\u7528\u51b2\u950b\u6280\u80fd\u3002\u5de6\u8f6f\u952e\u4ee3\u8868\u7cfb\u7edf\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\u4ee3\u8868\u67e5\u770b\u5c5e\u6027\u3002\u57ce\u5e02\u5185\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u79fb\u52a8,4\u952e\u5411\u5de6\u79fb\u52a8,6\u952e\u5411\u53f3\u79fb\u52a8,8\u952e\u5411\u4e0b\u79fb\u52a8,5\u952e\u5bf9\u8bdd\u3002\u83dc\u5355\u5185\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u7ffb\u9875,4\u952e\u5411\u5de6\u7ffb\u9875,6\u952e\u5411\u53f3\u7ffb\u9875,8\u952e\u5411\u4e0b\u7ffb\u9875,5\u952e\u786e\u5b9a\u3002,,\u5728\u88c5\u5907\u754c\u9762\u4e2d\uff1a,\u63090\u952e\u67e5\u770b\u5f53\u524d\u9009\u4e2d\u7684\u88c5\u5907\u3002\u63095\u952e\u66f4\u6362\u88c5\u5907\u3002,,\u4efb\u52a1\u90e8\u5206\u64cd\u4f5c\uff1a,\u5728\u4efb\u52a1\u9009\u62e9\u754c\u9762\u4e2d\uff0c\u63090\u952e\u8bbe\u5b9a\u6216\u53d6\u6d88\u8def\u6807\u3002\u5728\u4efb\u52a1\u4fe1\u606f\u754c\u9762\u4e2d\uff0c\u63090\u952e\u653e\u5f03\u4efb\u52a1\u3002");
                                            directionState[0] = 0;
                                            // Stores the last line index: for a 12-line text this
                                            // is 11.
                                            directionState[5] = (short) (((TextBox) dialogs[41].find("textbox0")).getLineCount()
                                                    - 1);
                                            eventQueue.push(new Integer(41));
                                        } else if (flagTable[2] == 2) {
                                            // With no saved records, entry 2 shows the warning in
                                            // slot 3; with records nothing opens here and the
                                            // logic pass loads at once.
                                            if (this.actorStore.getRecordCount() == 0) {
                                                dialogs[3] = UiManager.forCanvas(this).loadWidget("/warning.uid");
                                                dialogs[3].find("label6").setText("\u65e0\u6e38\u620f\u5b58\u6863");
                                                dialogs[3].find("label7").setText("5\u952e\u7ee7\u7eed");
                                                eventQueue.push(new Integer(3));
                                            }
                                        } else if (flagTable[2] == 6) {
                                            dialogs[42] = UiManager.forCanvas(this).loadWidget("/about.uid");
                                            dialogs[42].find("textbox0")
                                                    .setText("\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u4e3a\u300a\u673a\u7532\u6218\u9b42\u300b\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u6388\u6743\u793a\u4f8b\u8fd0\u8425\u5546\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002\u5ba2\u670d\u7535\u8bdd:000-00000000   \u5ba2\u670d\u4fe1\u7bb1:service@mail.example  ");
                                            directionState[0] = 0;
                                            directionState[5] = (short) (((TextBox) dialogs[42].find("textbox0")).getLineCount()
                                                    - 1);
                                            eventQueue.push(new Integer(42));
                                        } else if (flagTable[2] == 7) {
                                            // Entry 7 requests the exit check phase; logic and
                                            // drawing are skipped this frame because the phases
                                            // now differ.
                                            this.audio.setState((byte) 2);
                                            flagTable[4] = 1;
                                            animationDelays[1] = PHASE_EXIT_CHECK;
                                        } else if (flagTable[2] == 3) {
                                            // Clears the open entry before handing the link to the
                                            // host, so the menu stays at the top level.
                                            flagTable[2] = 0;
                                            this.canvasHost.openUrl("http://wap.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                        }
                                    }
                                    // Direction presses are stored for the logic pass, which moves
                                    // the cursor and resets flagTable[1] to -1.
                                    if (this.audio.findMinTimer() != -1) {
                                        flagTable[1] = this.audio.findMinTimer();
                                    }
                                    break;
                                }
                                // Entry 1 with saved records asks first: mask 7 goes back to the
                                // top level, mask 6 loads; with no records it loads at once.
                                if (flagTable[2] == 1) {
                                    if (this.actorStore.getRecordCount() != 0) {
                                        if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                            this.audio.setState((byte) 0);
                                            flagTable[2] = 0;
                                            flagTable[3] = 0;
                                            break;
                                        }
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            // The load path resets the menu to entry 2 and sets
                                            // phaseQueue[0] to phaseQueue[10], so the logic pass of
                                            // this frame finds the timer done and moves to phase
                                            // 21.
                                            this.loadState(true);
                                            flagTable[0] = 2;
                                            flagTable[1] = -1;
                                            flagTable[2] = 0;
                                            flagTable[3] = 0;
                                            flagTable[4] = 0;
                                            this.releaseGroup(25);
                                            prepareGroup(10);
                                            this.audio.setState((byte) 0);
                                            phaseQueue[0] = phaseQueue[10];
                                        }
                                        break;
                                    }
                                    this.loadState(true);
                                    flagTable[0] = 2;
                                    flagTable[1] = -1;
                                    flagTable[2] = 0;
                                    flagTable[3] = 0;
                                    flagTable[4] = 0;
                                    this.releaseGroup(25);
                                    prepareGroup(10);
                                    this.audio.setState((byte) 0);
                                    phaseQueue[0] = phaseQueue[10];
                                    break;
                                }
                                // Entries 5 and 6 share the text box handling below; the rest only
                                // react when entry 2 or 4 is open.
                                if (flagTable[2] != 5 && flagTable[2] != 6) {
                                    if (flagTable[2] == 2) {
                                        // Entry 2 only gets here with the warning open; mask 6
                                        // sends 64 to it.
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            dialogs[3].setAction(64);
                                        }
                                        break;
                                    }
                                    // Entry 4 sends 32 on mask 6, 64 on mask 7, 1 shifted by the
                                    // direction on arrows, and -1 on no key.
                                    if (flagTable[2] == 4) {
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            dialogs[top].setAction(32);
                                            break;
                                        }
                                        if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                            dialogs[top].setAction(64);
                                            break;
                                        }
                                        if (this.audio.findMinTimer() != -1) {
                                            dialogs[top].setAction(1 << this.audio.findMinTimer());
                                            // Directions 2 and 3 also step currentIndex2 within
                                            // 0..5: from 0 a press of direction 2 keeps 0, from 5
                                            // a press of direction 3 keeps 5.
                                            if (this.audio.findMinTimer() == 2) {
                                                if (currentIndex2 != 0) {
                                                    currentIndex2--;
                                                }
                                                break;
                                            }
                                            if (this.audio.findMinTimer() == 3 && currentIndex2 != 5) {
                                                currentIndex2++;
                                            }
                                            break;
                                        }
                                        dialogs[top].setAction(-1);
                                    }
                                    break;
                                }
                                // help and about text boxes
                                if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                    // Text boxes get 16 on mask 6 and 64 on mask 7, which differs
                                    // from entry 4.
                                    dialogs[top].setAction(16);
                                    break;
                                }
                                if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                    dialogs[top].setAction(64);
                                    break;
                                }
                                if (this.audio.findMinTimer() != -1) {
                                    // Only directions 0 and 1 reach the text box, as key 1 or 2,
                                    // and the choice is also kept in directionState[1].
                                    if (this.audio.findMinTimer() == 0) {
                                        directionState[1] = 0;
                                        dialogs[top].setAction(1 << this.audio.findMinTimer());
                                        break;
                                    }
                                    if (this.audio.findMinTimer() == 1) {
                                        directionState[1] = 1;
                                        dialogs[top].setAction(1 << this.audio.findMinTimer());
                                    }
                                    break;
                                }
                                // With no key the top dialog still gets -1 each frame.
                                dialogs[top].setAction(-1);
                            }
                            break;
                        case PHASE_EXIT_CHECK:
                            this.handleKey(keys, 3);
                            break;
                        case PHASE_ENTRY_CHECK:
                            this.handleKey(keys, 2);
                            break;
                        case PHASE_INFO_CHECK:
                            this.handleKey(keys, 1);
                            break;
                        default:
                            break;
                    }
                }
            }

            // logic
            if (animationDelays[1] == animationDelays[0]) {
                if (paused) {
                    // The paused frame count is what the resume check above compares against 10.
                    ++logoIndex;
                } else if (animationDelays[0] == 30) {
                    this.updateCurrentDialog();
                } else {
                    switch (animationDelays[0]) {
                        // Splash chain: 3 arms a 30 frame timer for phase 4, phase 4 counts to it,
                        // 5 arms 20 frames for phase 6, phase 6 counts to it, then phase 8.
                        case 3:
                            phaseQueue[0] = 0;
                            phaseQueue[10] = 30;
                            animationDelays[1] = PHASE_TITLE;
                            break;
                        case PHASE_TITLE:
                            // The counter starts at 0 and rises by one per frame, so with a target
                            // of 30 the phase ends on its 31st logic pass.
                            if (phaseQueue[0] == phaseQueue[10]) {
                                this.phaseQueue[0] = 0;
                                this.phaseQueue[10] = 10;
                                animationDelays[1] = 5;
                                break;
                            }
                            ++this.phaseQueue[0];
                            break;
                        case 5:
                            phaseQueue[0] = 0;
                            phaseQueue[10] = 20;
                            animationDelays[1] = PHASE_HELP;
                            break;
                        case PHASE_HELP:
                            if (phaseQueue[0] == phaseQueue[10]) {
                                phaseQueue[0] = 0;
                                phaseQueue[10] = 5;
                                animationDelays[1] = 8;
                                break;
                            }
                            ++phaseQueue[0];
                            break;
                        // Picks the SoundManager start value: 2 times 20 gives 40 with sound
                        // enabled, 0 without.
                        case 8:
                            if (canvasHost.isSoundEnabled()) {
                                currentMap = 2;
                                currentIndex2 = 2;
                                mapLayer = new SoundManager(0, "music", MUSIC_NAMES, currentMap * 20);
                            } else {
                                currentMap = 0;
                                currentIndex2 = 0;
                                mapLayer = new SoundManager(0, "music", MUSIC_NAMES, 0);
                            }

                            this.resetState();
                            break;
                        case PHASE_LOAD:
                            this.runStartSequence();
                            break;
                        // Intro stages: stage 1 runs two frames then nextStage, stage 3 runs
                        // until facing reaches 5 and then ends the intro; other values run
                        // checkSpriteEnd.
                        case 12:
                            if (actionPhase == 1) {
                                ActorMover.initHero(introScreen, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 1, 0);
                                ++facing;
                                if (facing == 2) {
                                    this.nextStage();
                                }
                            } else if (actionPhase == 3) {
                                ActorMover.initHero(introScreen, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 2, 1);
                                ++facing;
                                if (facing == 5) {
                                    actionPhase = -1;
                                }
                            } else {
                                this.checkSpriteEnd(introScreen, 13, -1);
                            }

                            if (flagTable[4] == 1) {
                                // Entry 2 with saved records loads here, one frame after input
                                // opened it, using loadState(false) where entry 1 uses
                                // loadState(true).
                                if (flagTable[2] == 2) {
                                    if (this.actorStore.getRecordCount() != 0) {
                                        this.loadState(false);
                                        flagTable[0] = 2;
                                        flagTable[1] = -1;
                                        flagTable[2] = 0;
                                        flagTable[3] = 0;
                                        flagTable[4] = 0;
                                        this.releaseGroup(25);
                                        prepareGroup(10);
                                        this.audio.setState((byte) 0);
                                        phaseQueue[0] = phaseQueue[10];
                                    }
                                } else if (flagTable[2] == 0) {
                                    // move the menu cursor, wrapping over the seven entries
                                    if (flagTable[1] == 2) {
                                        // Moving up at the top of the visible window shifts the
                                        // window back one; if that reaches 0 it wraps to 7 minus
                                        // the visible count plus 1, the last window.
                                        if (flagTable[0] == flagTable[5]) {
                                            flagTable[5] = (byte) (flagTable[0] - 1);
                                            if (flagTable[5] == 0) {
                                                flagTable[5] = (byte) (7 - flagTable[6] + 1);
                                            }
                                        }

                                        // The cursor wraps 1 to 7: with 3 visible, cursor 1 and
                                        // window 1 become cursor 7 and window 5, showing 5..7.
                                        if (flagTable[0] == 1) {
                                            flagTable[0] = 7;
                                        } else {
                                            --flagTable[0];
                                        }
                                    } else if (flagTable[1] == 3) {
                                        // Moving down from 7 wraps the cursor to 1 and resets the
                                        // window to 1.
                                        if (flagTable[0] == 7) {
                                            flagTable[5] = 1;
                                        }

                                        if (flagTable[0] == 7) {
                                            flagTable[0] = 1;
                                        } else {
                                            ++flagTable[0];
                                        }

                                        // The window advances when the cursor leaves it: with 3
                                        // visible and window 1, cursor 3 becomes 4, 4 - 1 = 3 is
                                        // not below 3, so the window becomes 2; it wraps from 8 to
                                        // 1.
                                        if (flagTable[0] - flagTable[5] >= flagTable[6] || flagTable[0] - flagTable[5] < 0) {
                                            ++flagTable[5];
                                            if (flagTable[5] == 8) {
                                                flagTable[5] = 1;
                                            }
                                        }
                                    }
                                } else if (flagTable[2] != 5 && flagTable[2] != 6) {
                                    if (flagTable[2] == 4) {
                                        flagTable[3] = 0;
                                    }
                                } else {
                                    // Entries 5 and 6 scroll the top text box by its slot number
                                    // each frame.
                                    this.scrollTextbox((Integer) this.eventQueue.peek());
                                }

                                // The stored direction is used once per frame and then cleared.
                                flagTable[1] = -1;
                            }

                            // Runs when the load path has set the counter equal to its target:
                            // arms a 15 frame timer, zeroes bonus and moves to phase 21 with a
                            // sub-state change queued.
                            if (phaseQueue[0] == phaseQueue[10]) {
                                if (phaseQueue[0] == phaseQueue[10]) {
                                    this.audio.setState((byte) 4);
                                    this.phaseQueue[0] = 0;
                                    this.phaseQueue[10] = 15;
                                    this.bonus = 0;
                                    this.animationDelays[1] = PHASE_STATUS_PANEL;
                                    this.state[0] = -1;
                                    this.state[1] = 0;
                                }
                            }
                            break;
                        case PHASE_STATUS_PANEL:
                            // advanceLoadPhase has its own handler, so a failure there is printed
                            // and the frame still advances keys and draws.
                            try {
                                this.advanceLoadPhase();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case PHASE_EXIT_CHECK:
                        case PHASE_ENTRY_CHECK:
                            try {
                                // The image is loaded only while exitLogo is null; a failed load
                                // is printed and retried next frame.
                                if (this.exitLogo == null) {
                                    this.exitLogo = Image.createImage("/logo/exit.png");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case PHASE_TRANSITION:
                            this.runIntro();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Runs on every frame, including frames where a pending phase change skipped the input
            // and logic passes.
            this.audio.clearPressed();
            this.audio.tick();
            this.audio.applyReleases();

            // drawing
            if (animationDelays[1] == animationDelays[0]) {
                // While paused only the return prompt is drawn, whatever the phase.
                if (paused) {
                    this.canvasHost.drawReturnPrompt(paused);
                } else if (animationDelays[0] == 30) {
                    this.renderScene();
                } else {
                    switch (animationDelays[0]) {
                        case PHASE_TITLE:
                            this.canvasHost.drawTitleScreen(this.backgroundImages);
                            break;
                        case PHASE_HELP:
                            this.canvasHost.drawHelpScreen(this.backgroundImages);
                            break;
                        case 8:
                            break;
                        case PHASE_LOAD:
                            // Progress is drawn from the counter and its target in phaseQueue.
                            this.canvasHost.drawLoadingProgress(images, this.transforms, this.phaseQueue[0], this.phaseQueue[10], false);
                            break;
                        case 12:
                            this.canvasHost.drawMenu(images, this.transforms, this.flagTable, this.actionPhase, this.facing, this.introScreen);
                            // The top dialog is drawn over the menu; entry 4 adds its selection
                            // bar, and entry 2 without saved records adds the warning in slot 3.
                            int top = (Integer) this.eventQueue.peek();
                            this.canvasHost.drawPanel(this.dialogs[top]);
                            if (this.flagTable[2] == 4) {
                                this.canvasHost.drawHealthBar(this.currentIndex2);
                            } else if (this.flagTable[2] == 2 && this.actorStore.getRecordCount() == 0) {
                                this.canvasHost.drawPanel(this.dialogs[3]);
                            }
                            break;
                        case PHASE_STATUS_PANEL:
                            // The status bar takes the phase 21 timer, bonus and cursorY.
                            this.canvasHost.drawStatusBar(this.bonus, this.cursorY, this.phaseQueue[0], this.phaseQueue[10], images, this.transforms, this.dirty);
                            break;
                        case PHASE_EXIT_CHECK:
                            // Confirmation phases draw through drawExitScreen with the same number
                            // their input gives handleKey.
                            this.drawExitScreen(3);
                            break;
                        case PHASE_TRANSITION:
                            this.canvasHost.drawTransition(images, this.transforms, this.actionPhase, this.introScreen, this.bonus, this.cursorY);
                            break;
                        case PHASE_ENTRY_CHECK:
                            this.drawExitScreen(2);
                            break;
                        case PHASE_INFO_CHECK:
                            this.drawExitScreen(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logic pass of phase 30: runs one game step, then refreshes the dialog on top of eventQueue
     * for the state that step leaves.
     */
}
