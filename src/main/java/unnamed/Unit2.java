/*
 * Runs one character unit through a command pipeline. issue() records a command, its goal and two
 * arguments, and then applyLevel() runs the command's stages in the order given by the world
 * state's trigger bytes. finish() cleans up each stage and either starts the next one or, after
 * the last, calls readTileTime() to complete the command and apply its effects. A stage either
 * acts at once and calls stop(), or puts the unit into one of the AI states that update()
 * dispatches every tick: idle, posture change, path walking, timed action, and several waits.
 * Walking reserves a slot on the goal through lockOn() and follows findPath points stored in
 * pathBuffer. Two characters can be paired through partnerSlot and pass reactions to each other
 * via triggerEvent(); much state is shared with the static GameController, World and Unit.scratch.
 */
package unnamed;

/**
 * A character unit that runs command sequences: walking along paths,
 * timed actions, partner pairing and idle decisions.
 */
public final class Unit2 extends Unit {

    /** Sound IDs played for the first character variant. */
    private int[] soundsA = {17, 17};

    /** Sound IDs played for the second character variant. */
    private int[] soundsB = {18, 18, 0x18};

    /** Facing to restore when leaving the timed action; -551 means none. */
    private int savedFacing = -551;

    /** Flag bits checked when picking an idle action. */
    private int[] skillMasks = {4, 2, 8, 0x10, 0x40};

    /** Sprite variant used to resolve poses. */
    private int mode;

    /** Current animation slot. */
    private int action2;

    /** Sprite set used while drawing, or -1 when hidden. */
    public int spriteIndex;

    /** Current AI state. */
    private int mainState;

    /** Milliseconds spent in the current state. */
    private int stateTimer;

    /** Current posture. */
    private int subState;

    /** Posture to switch to. */
    private int pendingSub;

    /** Unit this one is attached to. */
    public Unit target;

    /** Command currently being executed. */
    public int command;

    /** Index of the current stage of the command. */
    private int retryCount;

    /** Stage kind of the current command. */
    public int kind;

    /** Target of the current command. */
    public Unit goal;

    /** First argument passed to {@link #issue}. */
    private int argX;

    /** Second argument passed to {@link #issue}. */
    private int argY;

    /** Last completed command. */
    public int lastCommand;

    /** Command queued while this unit is busy with another action. */
    private int queuedCommand;

    /** Target for the queued command. */
    private Unit queuedTarget;

    /** First argument for the queued command. */
    private int queuedX;

    /** Second argument for the queued command. */
    private int queuedY;

    /** Behaviour flag bits. */
    private int flags;

    /** Time accumulated since the last idle decision. */
    private int idleTimer;

    /** Unit whose slot is reserved by this unit. */
    private Unit attackEntry;

    /** Slot index reserved on {@link #attackEntry}. */
    private int attackSlot;

    /** Next position to walk to, X. */
    private int moveTargetX;

    /** Next position to walk to, Y. */
    private int moveTargetY;

    /** Path points as x,y pairs. */
    private int[] pathBuffer;

    /** Length of {@link #pathBuffer} in use; -1 when there is no path. */
    private int pathState;

    /** Index of the current path point. */
    private int pathStep;

    /** Whether the path must be recomputed more eagerly. */
    private boolean pathFlag;

    /** Goal position when the path was computed, X. */
    private int goalLastX;

    /** Goal position when the path was computed, Y. */
    private int goalLastY;

    /** Slot of the paired partner, or -1. */
    private int partnerSlot;

    /** Time since the pairing was made. */
    private int partnerTimer;

    /** Time since the pairing ended; -1 when not counting. */
    private int detachTimer;

    /** Animation played by the timed action. */
    private int actionAnim;

    /** Whether the timed action ends by duration rather than by animation. */
    private boolean timed;

    /** Whether {@link #duration} is an absolute clock value. */
    private boolean absoluteTime;

    /** Remaining time or end time of the timed action. */
    public int duration;

    /** Effect animation shown during the timed action. */
    private int effectAnim;

    /** Whether the effect animation is scaled by the duration. */
    private boolean scaleEffect;

    /** Sprite drawn on the effect animation. */
    private int effectSprite;

    /**
     * Construct a unit that starts out not marked visible.
     */
    public Unit2() {
        super();
        this.visible = false;
    }

    /**
     * Initialize the unit with a type ID and position.
     *
     * @param slotIdx the character slot of this unit
     */
    public final void setupUnit(int typeId, int px, int py, int dir, int slotIdx) {
        super.setupUnit(typeId, px, py, dir, slotIdx);
        // Every command, posture and pairing field is reset, so a reused unit starts idle with no
        // reservation. A queuedCommand of -1 means nothing is queued, and an attackSlot of -1
        // means no slot is held.
        mainState = 0;
        subState = 0;
        pendingSub = 0;
        target = null;
        command = 0;
        kind = 0;
        goal = null;
        queuedCommand = -1;
        queuedTarget = null;
        attackEntry = null;
        attackSlot = -1;
        // The move target starts on the current position, so applyPhase has no distance to cover
        // until a path sets a new target.
        moveTargetX = posX;
        moveTargetY = posY;
        // pathBuffer holds x,y pairs, so 529 ints leave room for 264 points. pathState stores the
        // number of ints that findPath filled.
        pathBuffer = new int[529];
        partnerSlot = -1;
        detachTimer = -1;
        actionAnim = -1;
        // timed true with actionAnim -1 is the same resting value that applyTransition restores
        // after a timed action ends.
        timed = true;
        scaleEffect = false;
        effectSprite = -1;
        // Animation slot 2 carries the effect overlay that render and the timed-action state use;
        // slot 1 is created here as well.
        getOrCreateSlot(2);
        getOrCreateSlot(1);

        // mode starts at -1, so the applyMode call below always differs from it and resolves the
        // pose for action2 0.
        mode = -1;
        action2 = 0;
        // Under direct control the unit is drawn with the sprite set from the object level and
        // uses mode 2. Otherwise object slot field 0 picks the mode (zero gives mode 0, anything
        // else mode 1), and spriteIndex -1 keeps render from drawing it.
        if (World.isDirectControl()) {
            spriteIndex = GameController.worldState.getObjLevel(slotIdx);
            applyMode(2);
        } else {
            if (GameController.worldState.getObjSlot(slotIdx, 0) == 0) {
                applyMode(0);
            } else {
                applyMode(1);
            }
            spriteIndex = -1;
        }

        // Apply boosts from the first character's bench
        if (slotIdx == 0) {
            // Six bench entries are checked, and each entry other than -1 is passed to
            // setTemporaryBoost as a boost kind. For example, kind 6 adds status 2048 and so the
            // faster walking pace.
            for (int i = 0; i < 6; i++) {
                if (GameController.worldState.getActiveSlot(i) != -1) {
                    setTemporaryBoost(GameController.worldState.getActiveSlot(i));
                }
            }
        }
        // The idle state is entered last, after the mode and boosts are set, because tickMovement
        // picks the idle animation from the current posture. mainState is 0 here, so no state
        // cleanup runs.
        tickMovement(1);
    }

    /**
     * Advance the state machine by one tick.
     *
     * @param dt elapsed time in milliseconds
     */
    public final void update(int dt) {
        // The timer stops growing once it reaches 3000000, which keeps the int from overflowing
        // during long waits. The thresholds compared against it stay far below that, at most
        // 30000.
        if (stateTimer < 3000000) {
            stateTimer = stateTimer + dt;
        }

        // Pairing times out after 20 seconds
        if (partnerSlot != -1) {
            // partnerTimer counts only while paired. detach() zeroes it and starts detachTimer,
            // which runs another 20000 ms before returning to -1. clearPending tries a new pairing
            // only while detachTimer is -1, so each pairing is followed by a pause.
            partnerTimer = partnerTimer + dt;
            if (partnerTimer > 20000) {
                detach();
            }
        } else if (detachTimer >= 0) {
            detachTimer = detachTimer + dt;
            if (detachTimer > 20000) {
                detachTimer = -1;
            }
        }

        // Each mainState set by tickMovement maps to one handler: 1 idle, 2 posture change, 3
        // walking, 4 timed action, 5 waiting for the partner to go idle, 6 waiting for a slot, 7
        // staying with a busy partner, and 8 waiting for a duration. States 0 and 9 do nothing
        // here.
        switch (mainState) {
            case 1:
                timedAction(dt);
                break;
            case 2:
                applyStance(dt);
                break;
            case 3:
                applyPhase(dt);
                break;
            case 4:
                applyTransition(dt);
                break;
            case 5:
                applyPhaseState(dt);
                break;
            case 6:
                tickSlots(dt);
                break;
            case 7:
                mapTypeToCommand(dt);
                break;
            case 8:
                mapTypeToSprite(dt);
                break;
            default:
                break;
        }
    }

    /**
     * Render the unit sprite and any active effect overlay.
     */
    public final void render() {
        // State 8 is the duration wait and spriteIndex -1 means no sprite set, so neither case is
        // drawn.
        if (mainState == 8 || spriteIndex == -1) {
            return;
        }

        DungeonLevel map = GameController.stats;
        int originX = map.getIsoCenterX();
        int originY = map.getIsoCenterY();
        int cx2 = originX + map.getDrawX(posX, posY);
        // The screen Y is moved up by the top 16 bits of World.submenuIndex.
        int cy2 = originY + map.getDrawY(posX, posY) - (World.submenuIndex >> 16);

        // While action2 is 45 the pose is drawn on the goal by drawPending instead, so the body is
        // not drawn at the unit's own position.
        if (action2 != 45) {
            // Outside direct control, a frame of sprite 87 is drawn under the unit while the HUD
            // is free and the target posture is 0 or 6.
            if (!World.isDirectControl() && !GameUtil.isHudBusy()
                    && (pendingSub == 0 || pendingSub == 6)) {
                GameUtil.drawFrame(87, 0, cx2, cy2);
            }
            GameUtil.setActiveSprite(spriteIndex);
            Animation anim = this.getSlot(0);
            // Outside direct control the frame goes through draw(), which also lets slot 0 update
            // its selection mark. Under direct control the animation draws itself, and slot 0
            // marks the selection 16 pixels above the anchor.
            if (!World.isDirectControl()) {
                this.draw(anim.animId, anim.frame, cx2, cy2);
            } else {
                anim.drawFrame(cx2, cy2);
                if (slot == 0) {
                    World.markSelection(cx2, cy2 - 16);
                }
            }

            // Draw the partner when it is not attached to anything
            if (getTargetUnit() != null && getTargetUnit().target == null) {
                getTargetUnit().drawPending();
            }
            // The active sprite is reset to 0 so that drawing after this unit uses the default
            // set.
            GameUtil.setActiveSprite(0);
        }

        // Effect overlay drawn above the unit
        Animation effect = this.getSlot(2);
        // The overlay shows only while a timed action still has time left and the effect slot is
        // animating.
        if (duration > 0 && effect.isAnimating()) {
            int[] offset = Unit.scratch;
            // Without scaling, ps1 is 65536, so lift is 655360 and lift >> 16 is 10, which puts
            // draw_y at cy2 + 10 - 70 = cy2 - 60. With scaling, the factor comes from lerpTable
            // over the remaining duration.
            int ps1 = scaleEffect ? GameUtil.lerpTable(1000, 2000, duration) : 65536;
            int lift = ps1 * 10;
            int draw_x = cx2;
            int draw_y = cy2 + (lift >> 16) - 60 - 10;
            effect.drawFrame(draw_x, draw_y);

            // For stage kind 5, the skill icon picked in tickMovement is drawn over the effect, at
            // the offset that hitTest writes into the shared scratch array.
            if (kind == 5) {
                effect.hitTest(offset, 0);
                GameUtil.drawFrame(effectSprite, 0, draw_x + offset[0], draw_y + offset[1]);
            }
        }
    }

    /**
     * Draw the unit's current pose at its position or on its goal.
     */
    public final void drawPending() {
        // A pose of 0 returns before any sprite state is changed.
        int pose1 = GameController.stats.getPose(mode, action2, true);
        if (pose1 == 0) {
            return;
        }
        int image = GameController.stats.getFacingImage(pose1, facing);
        // 255 from getFacingImage means there is no sprite for this facing, so nothing is drawn.
        if (image == 255) {
            return;
        }
        int i_x = GameController.stats.getIsoCenterX();
        int i_y = GameController.stats.getIsoCenterY();
        // With action2 45 the pose is drawn at the offset the goal reports instead of at the
        // unit's own cell, so goal must be set in that case.
        if (action2 == 45) {
            int[] pb5 = Unit.scratch;
            goal.getOffsetPosition(pb5);
            i_x += pb5[0];
            i_y += pb5[1];
        } else {
            i_x += GameController.stats.getDrawX(posX, posY);
            i_y += GameController.stats.getDrawY(posX, posY);
        }
        int frame = getSlot(0).frame;
        // The frame comes from the body animation in slot 0, so this pose stays in step with what
        // render shows.
        GameUtil.setActiveSprite(spriteIndex);
        draw(image, frame, i_x, i_y);
        GameUtil.setActiveSprite(0);
    }

    /**
     * Draw a sprite frame; the first character also updates its selection mark.
     */
    public final void draw(int animId, int frame, int x, int y) {
        // Mode 0 passes 586 to drawWithPart and any other mode passes 484. The second value passed
        // is object slot field 2 plus one.
        int i_ps1 = mode == 0 ? 586 : 484;
        int i_s = GameController.worldState.getObjSlot(slot, 2) + 1;
        boolean sc3_bo = slot == 0;
        // Only the first character asks drawWithPart for the selection position, and it gets the
        // shared scratch array to fill. Other slots pass null.
        int[] sc3_f = sc3_bo ? Unit.scratch : null;
        boolean sc3_b = GameUtil.drawWithPart(animId, frame, x, y, i_ps1, i_s, sc3_f);
        if (sc3_bo && sc3_b) {
            World.markSelection(sc3_f[0], sc3_f[1]);
        }
    }

    /**
     * Return the stored size of this unit's sprite.
     */
    public final int getSize() {
        return GameController.worldState.getObjIcon(slot);
    }

    /**
     * Switch the sprite variant, re-resolving the current animation.
     */
    private final void applyMode(int newMode) {
        // Setting action2 to -1 first defeats the equality check in setAction2. The pose is
        // therefore looked up again for the new mode even when the resolved animation slot is
        // unchanged.
        if (mode != newMode) {
            mode = newMode;
            int action = action2;
            action2 = -1;
            setAction2(action);
        }
    }

    /**
     * Set the animation slot, resolved for the current facing.
     *
     * @param act animation to apply
     */
    public final void setAction2(int act) {
        // Facings 0 and 1 use one variant of the slot mapping, and facings 2 and 3 use the other.
        // The image index is set only when the resolved slot differs, so repeated calls with the
        // same animation leave it alone.
        boolean hasf = facing == 0 || facing == 1;
        int nAct = GameController.stats.getAnimSlotFromType(act, hasf);
        if (action2 != nAct) {
            action2 = nAct;
            setImageIndex(GameController.stats.getPose(mode, nAct, false));
        }
    }

    /**
     * Transition to a new state and reset the timer.
     */
    private final void tickMovement(int newState) {
        // Restore the saved facing when leaving the timed action
        if (newState == 1 && mainState == 4 && subState == 2 && slot == 0 && savedFacing != -551) {
            setFacing(savedFacing);
        }

        // Clean up the state being left
        switch (mainState) {
            case 2:
                // Leaving the posture-change state in posture 0 releases the unit this one was
                // attached to. Other postures keep the link; posture 7, for instance, still needs
                // it to end the target's rest.
                if (target != null && subState == 0) {
                    target.removeTarget(this);
                    target = null;
                }
                break;
            // Leaving the walking state clears the stored facing. Under direct control, ending the
            // walk for a different state also returns to mode 2 from the running mode 3 and drops
            // the focus if this unit held it.
            case 3:
                savedFacing = -551;
                if (newState != 3 && World.isDirectControl()) {
                    applyMode(2);
                    if (World.getFocused() != null
                            && World.getFocused().equals(this)) {
                        World.setFocused(null);
                    }
                }
                break;
            default:
                break;
        }

        // Status 128 is set on every transition. The posture-change and timed-action entries below
        // clear it again in some cases before choosing their animation.
        addStatus(128);

        int oldState = mainState;
        mainState = newState;
        // stateTimer restarts on every transition, so the per-state limits (1000, 3000, 4000 and
        // 5000 ms) are measured from entry into the new state.
        stateTimer = 0;
        int stepAnim = -1;

        switch (newState) {
            case 1:
                // The idle animation follows the current posture: 4 passes 15, 5 passes 49, 1 and
                // 2 pass 19, 3 passes 23, 6 passes 38, 7 passes 31, and 0 passes 0.
                setAction2(subState == 4 ? 15
                        : subState == 5 ? 49
                        : subState == 1 ? 19
                        : subState == 2 ? 19
                        : subState == 3 ? 23
                        : subState == 6 ? 38
                        : subState == 7 ? 31 : 0);
                break;
            case 2: {
                // Each pass takes one step from subState toward pendingSub and records that step's
                // posture in n2_s. applyStance waits for the step animation and re-enters this
                // state until the two match. For example, 0 to 4 goes 0→1 with animation 20 and
                // then 1→4 with 17, and the way back goes 4→1 with 16 and 1→0 with 18.
                int n2_s = subState;
                Unit n2_o = goal;
                switch (subState) {
                    case 1:
                        if (pendingSub == 0) {
                            stepAnim = 18;
                            n2_s = 0;
                            break;
                        }
                        if (pendingSub == 4) {
                            stepAnim = 17;
                            n2_s = 4;
                            break;
                        }
                        if (pendingSub == 5) {
                            stepAnim = 48;
                            n2_s = 5;
                        }
                        break;
                    case 2:
                        stepAnim = 18;
                        n2_s = 0;
                        break;
                    case 3:
                        stepAnim = 25;
                        n2_s = 0;
                        break;
                    case 4:
                        stepAnim = 16;
                        n2_s = 1;
                        break;
                    case 5:
                        stepAnim = 50;
                        n2_s = 1;
                        break;
                    case 6:
                        stepAnim = 37;
                        n2_s = 0;
                        break;
                    case 7:
                        stepAnim = 30;
                        n2_s = 0;
                        // Leaving posture 7 tells the target to stop resting. The posture 7 entry
                        // below sets target to the goal, and this step relies on that link.
                        target.exitIdleRest();
                        break;
                    default:
                        if (pendingSub == 7) {
                            stepAnim = 29;
                            n2_s = 7;
                            // Entering posture 7 links the unit to the goal and puts the goal into
                            // idle rest before the step animation plays.
                            target = n2_o;
                            n2_o.enterIdleRest();
                            break;
                        }
                        if (pendingSub == 3) {
                            stepAnim = 22;
                            n2_s = 3;
                            break;
                        }
                        if (pendingSub != 1 && pendingSub != 4 && pendingSub != 5) {
                            if (pendingSub == 6) {
                                stepAnim = 39;
                                n2_s = 6;
                                break;
                            }
                            // Posture 2 places the unit next to the goal. The unit attaches to the
                            // goal, takes the goal's facing, and moves by an offset built from
                            // both facings.
                            n2_o.addTarget(this);
                            target = n2_o;
                            // pl and sd are the X and Y shifts, and the first switch uses the
                            // unit's own facing before setFacing below replaces it. For example,
                            // with both facings 0, pl starts at 524288. The goal's facing then
                            // adds 131072 (655360) and sets dx to -196608. A path-blocked goal
                            // moves by dx; otherwise pl becomes 655360 + 196608 = 851968.
                            int pl = 0, sd = 0;
                            switch (facing) {
                                case 1:
                                    sd = 524288;
                                    break;
                                case 2:
                                    pl = -524288;
                                    break;
                                case 3:
                                    sd = -524288;
                                    break;
                                default:
                                    pl = 524288;
                                    break;
                            }
                            int tdir = n2_o.facing;
                            setFacing(tdir);
                            int dx = 0, dy = 0;
                            switch (tdir) {
                                case 1:
                                    dy = -196608;
                                    sd += 131072;
                                    break;
                                case 2:
                                    dx = 196608;
                                    pl -= 131072;
                                    break;
                                case 3:
                                    dy = 196608;
                                    sd -= 131072;
                                    break;
                                default:
                                    dx = -196608;
                                    pl += 131072;
                                    break;
                            }

                            // A path-blocked goal is shifted and gets status 131072. When the unit
                            // later leaves posture 2 beside a kind-6 target, applyStance checks
                            // that status to shift the target back by 196608 along the unit's
                            // facing. Otherwise the unit takes that shift itself.
                            if (n2_o.isPathBlocked()) {
                                n2_o.setPosition(n2_o.posX + dx,
                                        n2_o.posY + dy);
                                n2_o.addStatus(131072);
                            } else {
                                pl -= dx;
                                sd -= dy;
                            }

                            setPosition(posX + pl, posY + sd);
                            stepAnim = 20;
                            n2_s = 2;
                            break;
                        }
                        // Postures 1, 4 and 5 all start from posture 0 by attaching to the goal
                        // and stepping into posture 1 with animation 20.
                        target = n2_o;
                        n2_o.addTarget(this);
                        stepAnim = 20;
                        n2_s = 1;
                        break;
                }

                // clearStatus(128) undoes the mark set at the top of this method before the step
                // animation starts.
                subState = n2_s;
                clearStatus(128);
                setAction2(stepAnim);
                break;
            }

            // Walking uses animation 1. For slot 0 under direct control, entering a walk from
            // another state focuses this unit unless it is already selected, and every entry
            // refreshes the control display.
            case 3:
                setAction2(1);
                if (slot == 0 && World.isDirectControl()) {
                    if (!selected && oldState != 3) {
                        World.setFocused(this);
                    }
                    World.refreshControl();
                }
                break;

            case 4: {
                // An effect animation runs on slot 2 with the value 20, and stage kind 5 also
                // picks the skill icon that render draws over it. Without an effect the slot stops
                // animating, so render shows no overlay.
                if (effectAnim != -1) {
                    getSlot(2).setAnim(effectAnim, 20);
                    if (kind == 5) {
                        effectSprite = GameController.worldState.pickSkillIcon(command);
                    }
                } else {
                    getSlot(2).setAnimating(false);
                }
                // An actionAnim of -1 means the stage chose no animation, so the command's order
                // value from the world state is used.
                if (actionAnim == -1) {
                    actionAnim = GameController.worldState.getKindOrder(command);
                }

                // Some commands also animate the partner
                Unit2 p2 = this.getTargetUnit();
                // Commands 85 and 86 set both units' animations from whether canTrigger allows the
                // pair. Command 96 only animates the partner, and 87 posts an event when allowed.
                if (command != 85 && command != 86) {
                    if (command == 96) {
                        p2.clearStatus(128);
                        p2.setAction2(27);
                    } else if (command == 87) {
                        int selSlot = p2.slot;
                        if (GameController.worldState.canTrigger(slot, selSlot, command)) {
                            GameUtil.queueAction(3, -1, selSlot);
                        }
                    }
                } else if (GameController.worldState.canTrigger(slot, p2.slot, command)) {
                    p2.clearStatus(128);
                    p2.setAction2(33);
                    // The allowed pair uses partner animation 33 with own animation 36.
                    // applyTransition posts command 86's event only while action2 is 36.
                    actionAnim = 36;
                } else {
                    p2.clearStatus(128);
                    p2.setAction2(35);
                    actionAnim = 34;
                }

                // Untimed actions clear status 128 before their animation starts; timed actions
                // keep it.
                if (!timed) {
                    clearStatus(128);
                }
                setAction2(actionAnim);
                break;
            }

            case 5:
            case 6:
                setAction2(0);
                break;

            case 7: {
                // Staying with a busy partner faces the goal with animation 7, or 0 when the
                // partner runs command 85 or 86.
                faceUnit(goal);
                int n2y2 = 7;
                if (getTargetUnit() != null
                        && (getTargetUnit().command == 85
                        || getTargetUnit().command == 86)) {
                    n2y2 = 0;
                }
                setAction2(n2y2);
                break;
            }

            case 9:
                // State 9 removes the unit through leave() right away; update has no handler for
                // it.
                leave();
                break;

            default:
                break;
        }

        // Remember the facing of the first character in this posture
        if (mainState == 1 && subState == 2 && slot == 0) {
            // Storing the facing after the switch makes it the value that the check at the top of
            // this method restores later.
            savedFacing = facing;
        }
    }

    /**
     * Enter the timed action state.
     *
     * @param act animation to play, or -1 to use the command's default
     */
    private final void startTimedAction(int act, int aux, int aux0,
                                           boolean tv, boolean but) {
        // A negative aux makes the action untimed, so applyTransition ends it when its animation
        // stops. Otherwise duration is a countdown in ms or, when but is set, an absolute
        // minuteOfDay value.
        actionAnim = act;
        timed = aux >= 0;
        duration = aux;
        effectAnim = aux0;
        scaleEffect = tv;
        absoluteTime = but;
        tickMovement(4);
    }

    private final void readTileInfo() {
        // The timed-action fields are reset to their untimed resting values; finish calls this for
        // stages 5 to 7.
        actionAnim = -1;
        timed = false;
        duration = -1;
        effectAnim = -1;
        scaleEffect = false;
        absoluteTime = true;
    }

    private final void startTimed(int aux, boolean but) {
        // State 8 is entered, where mapTypeToSprite waits until the duration has passed. Stage 20
        // uses this for 15000 ms with a relative count.
        duration = aux;
        absoluteTime = but;
        tickMovement(8);
    }

    /**
     * Idle state: look for something to react to.
     */
    private final void timedAction(int dt) {
        applyMovement(dt);
        // idleTimer is not reset when the idle state is entered, only when a decision is made
        // below, so the 2500 ms gap spans short stays in other states.
        idleTimer = idleTimer + dt;

        // Unit type 0 reacts to world values first. After 3000 ms it orders command 3 while slot
        // index 10 exists. After 3500 ms in posture 0 it orders 5 when levelValue is above
        // 4915200, or 6 when it is below -3276800.
        if (typeId == 0) {
            if (stateTimer > 3000
                    && GameController.worldState.findSlotIndex(10) != -1) {
                orderSimple(3, null);
                return;
            }
            if (stateTimer > 3500 && subState == 0) {
                int bc;
                if ((bc = GameController.worldState.levelValue) > 4915200) {
                    orderSimple(5, null);
                    return;
                }
                if (bc < -3276800) {
                    orderSimple(6, null);
                    return;
                }
            }
        }

        Unit npcGuard1;
        // In posture 1 attached to a kind-9 target, once a type-21 object has status 64 and 1000
        // ms have passed, the unit orders 16. It orders 15 instead when that object also has
        // status 32768.
        if (subState == 1
                && target.getKind() == 9
                && (npcGuard1 = World.findObjectByType(21)) != null
                && npcGuard1.hasStatus(64)
                && stateTimer > 1000) {
            int rescmd = 16;
            if (npcGuard1.hasStatus(32768)) {
                rescmd = 15;
            }
            orderSimple(rescmd, null);
            return;
        }

        // React to a nearby unit of type 17
        Unit guard2;
        if (subState == 0
                && stateTimer > 5000
                && (guard2 = World.findObjectByType(17)) != null
                && guard2.hasStatus(64)) {
            // Both positions are decoded to cells, and a Manhattan distance below 8 cells triggers
            // command 17.
            int sx = GameController.stats.decodeX(guard2.posX);
            int sy = GameController.stats.decodeY(guard2.posY);
            int tx = GameController.stats.decodeX(posX);
            int ty = GameController.stats.decodeY(posY);
            if (Math.abs(tx - sx) + Math.abs(ty - sy) < 8) {
                orderSimple(17, null);
                return;
            }
        }

        // Every 2500 ms while active, chooseWants rewrites the want bits and clearPending acts on
        // them. clearPending reads the bits chooseWants just wrote, so the order of the two calls
        // matters.
        if (idleTimer > 2500 && isActive()) {
            idleTimer = 0;
            chooseWants();
            clearPending();
        }
    }

    /**
     * Posture change state.
     */
    private final void applyStance(int dt) {
        applyMovement(dt);

        // Each posture step waits for its animation to end before the next one is taken.
        if (isBaseAnimating()) {
            return;
        }

        // Step aside from a target of kind 6
        if (subState == 0
                && target != null && target.getKind() == 6) {
            // g_res is the backward shift. It is 131072 when the target was pushed during posture
            // 2 and is pushed back here, and 131072 + 196608 = 327680 when the unit took that
            // shift itself.
            int g_res = 131072;
            int mg_x = 0, mg_y = 0;
            switch (facing) {
                case 1:
                    mg_y = 1;
                    break;
                case 2:
                    mg_x = -1;
                    break;
                case 3:
                    mg_y = -1;
                    break;
                default:
                    mg_x = 1;
                    break;
            }

            Unit moveg = target;
            if (moveg.hasStatus(131072)) {
                moveg.clearStatus(131072);
                moveg.setPosition(moveg.posX + mg_x * 196608,
                        moveg.posY + mg_y * 196608);
            } else {
                g_res += 196608;
            }

            // The two candidates lie 524288 to either side across the facing and g_res behind it.
            // For facing 0 (mg_x 1) they are (posX - g_res, posY + 524288) and (posX - g_res, posY
            // - 524288). The first is used when it is clear and the second is either not clear or
            // reported occupied by World.isOccupied(0, …). Otherwise the second is used.
            int hy = 524288;
            int chk1_x = posX + mg_y * hy + mg_x * -g_res;
            int chk1_y = posY + mg_x * hy + mg_y * -g_res;
            boolean chk1Free = GameController.stats.isClearCell(chk1_x, chk1_y);
            int chk2_x = posX + mg_y * -hy + mg_x * -g_res;
            int chk2_y = posY + mg_x * -hy + mg_y * -g_res;
            boolean chk2Free = GameController.stats.isClearCell(chk2_x, chk2_y);
            boolean heroThere = World.isOccupied(0, chk2_x, chk2_y);
            if (chk1Free && (heroThere || !chk2Free)) {
                setPosition(chk1_x, chk1_y);
            } else {
                setPosition(chk2_x, chk2_y);
            }
        }
        // Reaching pendingSub ends the stage; otherwise tickMovement(2) takes the next step.
        if (subState == pendingSub) {
            stop();
            return;
        }
        tickMovement(2);
    }

    /**
     * Walk towards the next path point, handling arrival.
     */
    private final void applyPhase(int dt) {
        int curx = posX, cury = posY;
        int destx = moveTargetX, desty = moveTargetY;
        int ocell = GameController.stats.decodeX(curx);
        int oort = GameController.stats.decodeY(cury);
        int ccell = GameController.stats.lightAt(ocell, oort);
        int dx = GameUtil.signOf(destx - curx);
        // Movement follows one axis at a time. X is closed first, and Y moves only once dx is
        // zero, so each leg between path points is a right angle.
        int dy = dx != 0 ? 0 : GameUtil.signOf(desty - cury);

        // Speeds are position units per ms. The base speed is 2048, 1638 with status 4096, and
        // 2621 with status 2048 (the boosts from setTemporaryBoost). Under direct control the
        // moveStep values 1310, 983 or 1474 are used instead.
        int speed = 2048, moveStep = 1310;

        if (hasStatus(4096)) {
            speed = 1638;
            moveStep = 983;
        } else if (hasStatus(2048)) {
            speed = 2621;
            moveStep = 1474;
        }

        if (World.isDirectControl()) {
            speed = moveStep;

            // Faster pace on cells with flag 0x20
            if (hasSupport()) {
                int sc1x = GameController.stats.decodeX(curx), sc1y = GameController.stats.decodeY(cury);
                boolean run_dUS = (GameController.stats.lightAt(sc1x, sc1y) & 0x20) != 0;
                if (run_dUS) {
                    int sc3x;
                    // The run pace needs flag 0x20 on the current cell and on a neighbour along
                    // the movement axis. At or past the cell's encoded position in the move
                    // direction, the next cell is checked; otherwise the previous one is. For
                    // example, moving right with curx at least encodeX(cell) checks cell + 1.
                    if (dy == 0) {
                        int sc5x = GameController.stats.encodeX(sc1x);
                        if (dx < 0 && curx <= sc5x || dx > 0 && curx >= sc5x) {
                            sc3x = GameController.stats.lightAt(sc1x + dx, sc1y);
                        } else {
                            sc3x = GameController.stats.lightAt(sc1x - dx, sc1y);
                        }
                    } else {
                        int sc4y = GameController.stats.encodeY(sc1y);
                        if (dy < 0 && cury <= sc4y || dy > 0 && cury >= sc4y) {
                            sc3x = GameController.stats.lightAt(sc1x, sc1y + dy);
                        } else {
                            sc3x = GameController.stats.lightAt(sc1x, sc1y - dy);
                        }
                    }
                    run_dUS = (sc3x & 0x20) != 0;
                }
                // Running uses speed 3276 and mode 3 for its poses, and leaving the run returns to
                // mode 2.
                if (run_dUS) {
                    speed = 3276;
                    applyMode(3);
                } else {
                    applyMode(2);
                }
            }
        }

        // Compute next position, clamp to destination, and set facing
        int step = speed * dt;
        int newx = curx + dx * step;
        int newy = cury + dy * step;
        if (dx > 0 && newx > destx || dx < 0 && newx < destx) {
            newx = destx;
        }
        if (dy > 0 && newy > desty || dy < 0 && newy < desty) {
            newy = desty;
        }

        faceTowards(dx, dy);
        setPosition(newx, newy);

        // Entering a cell with flag 0x20 notifies the unit of type 10
        if (!World.isDirectControl()) {
            int nex = GameController.stats.decodeX(newx);
            int ney = GameController.stats.decodeY(newy);
            int nw = GameController.stats.lightAt(nex, ney);
            Unit typeTen;
            // Event 165 is sent only when the unit moves from a cell without flag 0x20 into one
            // with it, and only while the type-10 object lacks status 64.
            if ((ccell & 0x20) == 0 && (nw & 0x20) != 0
                    && (typeTen = World.findObjectByType(10)) != null
                    && !typeTen.hasStatus(64)) {
                typeTen.handleEvent(165, this);
            }
        }
        applyMovement(dt);
        // Until the point is reached, nothing else happens this tick.
        if (newx != destx || newy != desty) {
            return;
        }
        if (!this.isActive() && this.typeId != 0) {
            fail(true);
            return;
        }

        // Recompute the route when the goal has moved
        if (goal != null && (goal.posX != goalLastX || goal.posY != goalLastY)) {
            orderSimpleAt(goal, 0, 0);
            return;
        }

        // lockOn(goal) returns true at once when the reservation is already held, so noSlot is set
        // only if a new reservation is needed and fails.
        boolean noSlot = !lockOn(goal);
        boolean forceRefreshN = pathFlag || noSlot;
        // pathState counts ints, so pathState >> 1 is the number of points. For example, pathState
        // 10 gives 5 points, and at pathStep 2 pathLeft is 3. That is more than 1, so the walk
        // goes on; pathFlag or noSlot raise the limit to 2.
        int pathLeft = pathState != -1 ? (pathState >> 1) - pathStep : -1;
        if (pathLeft > (forceRefreshN ? 2 : 1)) {
            // With a goal, the route is recomputed when the remaining count is a multiple of 4 or
            // below 4. Long walks therefore re-plan every fourth point, and the last few points
            // re-plan each time.
            if (goal != null
                    && ((pathLeft & 3) == 0 || pathLeft < 4)) {
                if (!noSlot) {
                    // Releasing and reserving again lets findFreeSlotNear choose a slot from the
                    // current position.
                    lockOn(null);
                    lockOn(goal);
                }
                orderSimpleAt(goal, 0, 0);
                return;
            }
            pathStep++;
            moveTargetX = pathBuffer[(pathStep << 1) + 0];
            moveTargetY = pathBuffer[(pathStep << 1) + 1];
            return;
        }
        // On arrival the path is dropped. Without a slot, the command waits in stage 9 until one
        // frees up.
        pathState = -1;
        if (noSlot) {
            applyLevel(9);
            return;
        }
        // Slot 0 arriving at a goal of type 23, 25 or 26 may open a selection. It uses 829/827
        // when flagL is unset in map mode 8, or 833/832 when a slot is pending in mode 6.
        if (slot == 0
                && goal != null
                && (goal.typeId == 25
                || goal.typeId == 23
                || goal.typeId == 26)) {
            if (!GameController.worldState.flagL
                    && GameController.stats.mode == 8) {
                World.selectWithWait(829, 827);
            } else if (GameController.worldState.pendingSlot != -1
                    && GameController.stats.mode == 6) {
                World.selectWithWait(833, 832);
            }
        }
        stop();
    }

    /**
     * Start walking to a unit's free slot or to the given position.
     */
    private final void orderSimpleAt(Unit o, int xd, int yd) {
        boolean noSlot = false;
        int oxdx = xd, yx = yd;

        if (o != null) {
            noSlot = !lockOn(o);
            int sc;
            // An existing reservation decides the slot. Otherwise the nearest free slot is looked
            // up without reserving it, and finding no slot at all fails the command.
            if ((sc = attackSlot) == -1) {
                sc = o.findFreeSlotNear(this.posX, this.posY, false, null);
            }
            if (sc == -1) {
                fail(false);
                return;
            }
            int[] center = Unit.scratch;
            o.getPixelCenter(center, sc);
            oxdx = center[0];
            yx = center[1];
            // The goal's position is stored so that applyPhase can notice when the goal moves and
            // re-plan.
            goalLastX = o.posX;
            goalLastY = o.posY;
        }

        // Snap the destination to its cell
        int cellX = GameController.stats.encodeX(GameController.stats.decodeX(oxdx));
        int cellY = GameController.stats.encodeY(GameController.stats.decodeY(yx));
        // A destination away from the current spot is walked to only from posture 0. Otherwise
        // retryCount is lowered and stage 33 stands the unit up. When that stage stops, finish
        // raises retryCount back and runs this same stage again from posture 0.
        if (!(cellX == posX && cellY == posY || subState == 0)) {
            retryCount--;
            applyLevel(33);
            return;
        }

        // Entering a cell with flag 0x10 first runs command 168
        if (World.isUserControlInput()
                && slot == 0
                && GameController.stats.mode != 0
                && GameController.stats.mode != 8
                && GameController.stats.mode != 7
                && GameController.stats.mode != 6
                && GameController.stats.mode != 4
                && GameController.stats.mode != 5
                && command != 168
                && !hasStatus(32)
                && !GameController.worldState.hasUnitFlag(0, 1)) {
            // The detour runs only when the walk goes from a cell without flag 0x10 to a
            // destination cell with it. The current command is saved in the queue fields and
            // status 16 is set. When 168 succeeds, readTileTime sets status 32, which skips this
            // check, and issues the queued command again.
            int tx = GameController.stats.decodeX(posX), ty = GameController.stats.decodeY(posY);
            int ox = GameController.stats.decodeX(cellX), oy = GameController.stats.decodeY(cellY);
            if ((GameController.stats.lightAt(tx, ty) & 0x10) == 0
                    && (GameController.stats.lightAt(ox, oy) & 0x10) != 0) {
                queuedCommand = command;
                queuedTarget = goal;
                queuedX = argX;
                queuedY = argY;
                addStatus(16);
                orderSimple(168, World.findObjectByType(10));
                return;
            }
        }

        // Status 32 covers a single route computation, so later walks check the flag again.
        clearStatus(32);
        int pathMode;
        // Path mode 2 or 4 is used under direct control, depending on hasSupport. Otherwise mode 8
        // is used, or mode 9 when other players' cells were marked as obstacles for this search.
        if (World.isDirectControl()) {
            if (hasSupport()) {
                pathMode = 2;
            } else {
                pathMode = 4;
            }
        } else {
            pathMode = 8;

            // Mark the other players' cells as obstacles
            Unit2[] bi = World.getPlayers();
            if (bi.length > 1) {
                GameController.stats.resetMarkers();
                for (int j = 0; j < bi.length; j++) {
                    Unit bdd = bi[j];
                    if (bdd != null && !bdd.equals(this)) {
                        int uhx = GameController.stats.decodeX(bdd.posX);
                        int uhy = GameController.stats.decodeY(bdd.posY);
                        GameController.stats.addMarker(uhx, uhy);
                    }
                }
                pathMode = 9;
            }
        }
        int pix = posX, piy = posY;
        pathState = 0;
        pathState = GameController.stats.findPath(pix, piy, cellX, cellY, pathMode,
                pathBuffer);
        // A result of 2 is a single point. Without a slot that step is not walked, and the command
        // waits in stage 9 instead.
        if (noSlot && pathState == 2) {
            applyLevel(9);
            return;
        }
        if (pathState >= 2) {
            pathStep = 0;
            pathFlag = false;
            moveTargetX = pathBuffer[(pathStep << 1) + 0];
            moveTargetY = pathBuffer[(pathStep << 1) + 1];
            tickMovement(3);
            return;
        }
        // This is the Manhattan distance in position units between the start and the snapped
        // destination.
        int gd = Math.abs(pix - cellX) + Math.abs(piy - cellY);

        // Without a path, walk straight if the destination is close
        if (gd <= 524288) {
            // A distance of zero means the unit already stands on the cell, so the stage ends at
            // once. With no path and a distance above 524288, the command fails.
            if (gd != 0) {
                pathStep = 0;
                pathFlag = false;
                moveTargetX = cellX;
                moveTargetY = cellY;
                tickMovement(3);
                return;
            }
            stop();
            return;
        }
        fail(false);
    }

    /**
     * Timed action state: trigger frame events and end when the time is up.
     */
    private final void applyTransition(int dt) {
        // Reading slot 0's frame before and after applyMovement finds the tick on which a new
        // frame starts, so each frame event fires once per frame change.
        int ogic = getSlot(0).frame;
        applyMovement(dt);
        int ncic = getSlot(0).frame;
        Animation sc2_ = this.getSlot(0);

        // Events bound to animation frames
        if (ogic != ncic) {
            if (command == 162 && ncic == 2) {
                goal.engageUnit(this);
            }
            if (command == 96 && ncic == 2
                    && (slot == 0
                    || getTargetUnit() != null && getTargetUnit().slot == 0)) {
                GameUtil.pulseHud(60);
            }
            // The event frame depends on facing: 2 for facings 0 and 1, and 3 for the others.
            int eventFrame = facing != 0 && facing != 1 ? 3 : 2;
            if (command == 86 && action2 == 36 && ncic == eventFrame) {
                GameUtil.queueAction(2, 680, goal.slot);
            }
            // Command 4 sends 693 whenever frame 15 starts and randomPercent returns below 5.
            if (command == 4 && ncic == 15 && GameController.randomPercent() < 5) {
                World.sendCommand(693);
            }
        }
        // The effect overlay in slot 2 advances by dt on every tick.
        getSlot(2).advanceTime(dt);

        boolean skipAtA;
        if (timed) {
            if (absoluteTime) {
                // An absolute end time, as stored by applyPhaseLevel, ends the action once
                // minuteOfDay reaches it. A relative 7500 with dt 50 ends after 150 ticks.
                skipAtA = duration <= GameController.worldState.minuteOfDay;
            } else {
                // The relative countdown does not decrease while GameUtil.isAutoRun() is true.
                if (!GameUtil.isAutoRun()) {
                    duration = duration - dt;
                }
                skipAtA = duration <= 0;
            }
        } else {
            skipAtA = !sc2_.isAnimating();
        }
        if (kind == 51 && goal.isModeTwo() && !skipAtA) {
            stop();
        }

        // actionAnim, duration and timed are reset before stop, leaving the defaults that the next
        // startTimedAction or tickMovement(4) starts from.
        if (skipAtA) {
            actionAnim = -1;
            duration = -1;
            timed = true;
            stop();
            return;
        }

        // The menu is reset for slot 0 when a stage-23 action has run over 4000 ms with more than
        // 60 left before its absolute end, while the unit is active and the HUD is unlocked.
        if (slot == 0
                && kind == 23
                && stateTimer > 4000
                && absoluteTime
                && duration - GameController.worldState.minuteOfDay > 60
                && isActive()
                && !World.isHudLocked()) {
            World.resetMenu();
        }
        // A stage-20 action on a kind-3 goal switches to animation 45 once the goal is in mode
        // one, so the body is then drawn on the goal by drawPending. Slot 0 also sets value offset
        // 3.
        if (kind == 20
                && goal.getKind() == 3
                && action2 != 45
                && goal.isModeOne()) {
            if (slot == 0) {
                GameController.worldState.setValueOffset(3, 655360);
            }
            setAction2(45);
        }
    }

    /**
     * Wait for the partner to become idle, then hand it command 2.
     */
    private final void applyPhaseState(int dt) {
        applyMovement(dt);

        Unit2 partner = this.getTargetUnit();
        // Except for command 97, the partner must stay within a Manhattan distance of 524288, and
        // the wait lasts at most 4000 ms.
        if (command != 97) {
            int lox = partner.posX - posX;
            int loy = partner.posY - posY;
            if (Math.abs(lox) + Math.abs(loy) > 524288) {
                fail(false);
                return;
            }
        }

        if (stateTimer > 4000) {
            fail(false);
            return;
        }

        // Once the partner can be interrupted, it is given command 2 aimed at this unit and this
        // stage ends.
        if (partner.isIdle()) {
            partner.orderSimple(2, this);
            stop();
        }
    }

    /**
     * Wait until a slot on the goal can be reserved, then walk to it.
     */
    private final void tickSlots(int dt) {
        applyMovement(dt);

        if (stateTimer > 4000) {
            fail(false);
            return;
        }

        // lockOn is tried every tick. On success, stage 1 is entered again, so orderSimpleAt walks
        // to the reserved slot.
        if (lockOn(goal)) {
            applyLevel(1);
        }
    }

    /**
     * Stay with the partner while it is busy.
     */
    private final void mapTypeToCommand(int dt) {
        applyMovement(dt);

        Unit2 partner = this.getTargetUnit();
        // The state lasts while the partner is busy, and the stage ends when the partner is idle
        // or gone.
        if (partner != null && !partner.isIdle()) {
            if (partner != null && partner.hasStatus(1024)) {
                // For a partner with status 1024, an index-12 object for this slot is counted once
                // per command; status 262144, which issue clears, guards this. Without that
                // object, the partner's command is cancelled, the pair split, and command 14
                // issued on the partner. Combo flags 34 are used when an index-13 object exists,
                // and that object is spent.
                if (GameController.worldState.findObjIndexFor(slot, 12) != -1) {
                    if (!hasStatus(262144)) {
                        GameController.worldState.bumpObjCounter(slot, 12);
                        addStatus(262144);
                        return;
                    }
                } else {
                    partner.cancel();
                    detach();
                    int comboFlags = 0;
                    if (GameController.worldState.findObjIndexFor(slot, 13) != -1) {
                        comboFlags = 34;
                        GameController.worldState.bumpObjCounter(slot, 13);
                        GameController.worldState.shiftOffset(slot, -1, -1);
                    }
                    issue(14, partner, comboFlags, 0);
                }
            }
            return;
        }
        stop();
    }

    /**
     * Wait until the duration has passed.
     */
    private final void mapTypeToSprite(int dt) {
        // Command 182 is not ended by this method; it stays in this state until another command
        // replaces it.
        if (command == 182) {
            return;
        }

        if (absoluteTime) {
            if (duration <= GameController.worldState.minuteOfDay) {
                stop();
            }
        } else if (duration > 0) {
            duration -= dt;
            if (duration <= 0) {
                stop();
            }
        }
    }

    /**
     * Return the goal as a character unit, or {@code null}.
     */
    public final Unit2 getTargetUnit() {
        // A goal whose visible flag is false is cast to a character. Unit2's constructor clears
        // that flag, and the cast relies on other goals having it set.
        if (goal != null && !goal.visible) {
            return (Unit2) goal;
        }
        return null;
    }

    /**
     * Return {@code true} if the current command can be interrupted.
     */
    public final boolean isIdle() {
        // Bit 2 of the command's slot flags marks commands that may be interrupted. order,
        // readTileTime and the partner checks all use this test.
        return (GameController.worldState.getSlotFlags(command) & 2) != 0;
    }

    /**
     * Return {@code true} if a new command may be issued right away.
     */
    public final boolean isRanged() {
        // Stage kinds 1, 8 and 9 (walking, waiting for the partner and waiting for a slot) also
        // accept a new command right away.
        return isIdle() || kind == 8
                || kind == 9
                || kind == 1;
    }

    /**
     * Return {@code true} if the current stage is 29.
     */
    public final boolean isSpecial() {
        return kind == 29;
    }

    /**
     * Return {@code true} while command 136 or 137 holds posture 4.
     */
    public final boolean isCharging() {
        // isValidTarget and triggerEvent leave a charging unit alone. engage sets this posture
        // together with command 137.
        return (command == 137 || command == 136) && subState == 4;
    }

    /**
     * Issue a command now, or queue it while the unit is busy.
     */
    public final void order(int cmd, Unit ptr0, int arg0, int arg1) {
        if (isRanged()) {
            issue(cmd, ptr0, arg0, arg1);
            return;
        }
        // Only one command is queued, so a later order made while busy replaces the earlier one.
        // readTileTime issues it when the next command can be interrupted.
        this.queuedCommand = cmd;
        queuedTarget = ptr0;
        queuedX = arg0;
        queuedY = arg1;
    }

    /**
     * Issue a command without arguments.
     */
    public final void orderSimple(int cmd, Unit ptr0) {
        issue(cmd, ptr0, 0, 0);
    }

    /**
     * Abort the current command and start a new one.
     */
    public final void issue(int cmdId, Unit target0,
                                         int arg0v, int arg1v) {
        // An open stage gets its cleanup from finish(true), which neither advances nor completes
        // the old command.
        if (kind != 0) {
            finish(true);
        }

        // 262146 clears status 2 (set by cancel) and status 262144 (the one-time mark in
        // mapTypeToCommand).
        clearStatus(262146);
        // In mode 0, command 134 becomes 135 about half the time.
        if (cmdId == 134 && mode == 0 && GameController.randomPercent() < 50) {
            cmdId = 135;
        }

        command = cmdId;
        goal = target0;
        argX = arg0v;
        argY = arg1v;

        // A target moves the reservation, and so does command 110 even without one; lockOn(null)
        // just releases it.
        if (target0 != null || cmdId == 110) {
            lockOn(target0);
        }

        // Pair with the partner when the command requires it
        Unit2 selected2 = this.getTargetUnit();
        // Bit 1 of the command's slot flags marks pair commands, which link both characters
        // through attachTo.
        if (selected2 != null && (GameController.worldState.getSlotFlags(cmdId) & 1) != 0) {
            attachTo(selected2);
        }

        int cat = GameController.worldState.getTriggerByte(cmdId, 0);
        // The first trigger byte gives stage 0, and finish advances retryCount through the rest.
        retryCount = 0;
        applyLevel(cat);
    }

    /**
     * End the pairing when the given unit concerns the current partner.
     */
    public final void onTargetRemoved(Unit o) {
        // Only a paired unit (flag 0x20) reacts, and only when its partner is slot 0 or the self
        // player's current partner.
        if (o != null && !o.equals(this) && (flags & 0x20) != 0) {
            Unit selfPartner = World.getSelfPlayer().getTargetUnit();
            if (partnerSlot == 0
                    || selfPartner != null && partnerSlot == selfPartner.slot) {
                detach();
            }
        }
    }

    /**
     * Release the current slot reservation and reserve a slot on the given unit.
     *
     * @return {@code true} if the unit is reserved or the reservation was cleared
     */
    public final boolean lockOn(Unit no) {
        if (no != null) {
            no.equals(this);
        }
        // A reservation already held on the same unit is kept and counts as success.
        if (no != null
                && no.equals(this.attackEntry)) {
            return true;
        }

        // Any other reservation is released first, so a failed attempt below leaves the unit
        // holding none.
        if (this.attackEntry != null) {
            attackEntry.releaseSlot(attackSlot);
            attackEntry = null;
            attackSlot = -1;
        }
        if (no == null) {
            return true;
        }

        if (no.hasFreeSlot()) {
            int targetSlot;
            // Kind-10 units get their slot from the cell under this unit: 0 on a cell with flag
            // 0x10, 1 otherwise. Other units give the free slot nearest to this unit.
            if (no.getKind() == 10) {
                int cexx = GameController.stats.decodeX(this.posX);
                int cexy = GameController.stats.decodeY(posY);
                if ((GameController.stats.lightAt(cexx, cexy) & 0x10) != 0) {
                    targetSlot = 0;
                } else {
                    targetSlot = 1;
                }
            } else {
                targetSlot = no.findFreeSlotNear(this.posX, this.posY, true, this);
            }
            if (targetSlot != -1 && no.reserveSlot(targetSlot, this)) {
                this.attackEntry = no;
                attackSlot = targetSlot;
                return true;
            }
        }
        return false;
    }

    /**
     * Complete the current command and apply its effects.
     */
    private final void readTileTime() {
        // Status 4 is set only by fail(), so didFail tells a failed command apart from a finished
        // one. Status 8 is set when a reaction was ordered through triggerEvent. Clearing 12 drops
        // both bits.
        boolean didFail = hasStatus(4);
        clearStatus(12);
        // The command, the goal and the partner are saved before orderSimple(0) below replaces
        // command and goal.
        lastCommand = command;
        int endedCommand = command;
        Unit old = goal;
        Unit2 partner = this.getTargetUnit();
        boolean hostim = slot == 0;
        // Command 0 is issued before any effects run, so the effects, and any issue nested in
        // them, start with this unit already free of the ended command.
        orderSimple(0, null);
        int cmdFlags = GameController.worldState.getSlotFlags(endedCommand);
        // A paired command that did not fail releases both reservations and lets the partner
        // react. A true result from triggerEvent ends the pairing.
        if (!didFail && partner != null && (cmdFlags & 1) != 0) {
            this.lockOn(null);
            partner.lockOn(null);
            if (partner.triggerEvent(endedCommand, this)) {
                detach();
            }

            if (hostim) {
                int partnerId = partner.slot;
                // Only slot 0 records flags on the partner. Command 96 adds 32 and 2048 and checks
                // the crowd, and command 108 adds 256.
                if (endedCommand == 96) {
                    GameController.worldState.addUnitFlag(partnerId, 32);
                    GameController.worldState.addUnitFlag(partnerId, 2048);
                    GameController.worldState.checkCrowd();
                } else if (endedCommand == 108) {
                    GameController.worldState.addUnitFlag(partnerId, 256);
                }
            }
        } else if (!didFail) {
            switch (endedCommand) {
                case 4:
                    if (hostim) {
                        GameController.worldState.adjustBase(3, -6553600);
                    }
                    // Command 4 places a type-7 object at this spot when the spot is free. In map
                    // mode 0 a slot is added first and its index passed on; otherwise -1 is
                    // passed.
                    if (!World.isOccupied(1, posX, posY)) {
                        int obidx = -1;
                        if (GameController.stats.mode == 0) {
                            obidx = GameController.stats.addSlot(7, posX, posY, facing);
                        }
                        World.createObject(7, posX, posY, facing, obidx);
                    }
                    break;
                case 111:
                    World.selectSecond();
                    break;
                case 136:
                case 137:
                    flags &= ~4;
                    break;
                case 158:
                    World.beginPendingAlert();
                    break;
                case 162:
                    if (hostim) {
                        GameController.worldState.setFlagByKind(GameController.stats.mode, 16);
                        GameController.worldState.setFlagByKind(GameController.stats.mode, 4096);
                    }
                    break;
                case 167:
                    if (!hostim) {
                        stateTimer = 0;
                        World.showItemAt(this.slot);
                    }
                    break;
                case 170:
                    // Command 170 maps the sub state to a sub index and bumps a counter: 4 to 84,
                    // 5 to 85, 6 to 82, 7 to 81. Command 171 maps those indices back to the same
                    // sub states.
                    switch (GameController.getSubState()) {
                        case 4:
                            GameController.setSubIndex(84);
                            GameController.worldState.counterA++;
                            break;
                        case 5:
                            GameController.setSubIndex(85);
                            GameController.worldState.counterB++;
                            break;
                        case 6:
                            GameController.setSubIndex(82);
                            GameController.worldState.counterC++;
                            break;
                        case 7:
                            GameController.setSubIndex(81);
                            GameController.worldState.counterD++;
                            break;
                        default:
                            break;
                    }
                    GameController.enterArea((Unit2) null);
                    World.selectAndWait(0, 100);
                    break;
                case 171:
                    switch (GameController.getSubIndex()) {
                        case 81:
                            GameController.setSubState(7);
                            break;
                        case 82:
                            GameController.setSubState(6);
                            break;
                        case 84:
                            GameController.setSubState(4);
                            break;
                        case 85:
                            GameController.setSubState(5);
                            break;
                        default:
                            break;
                    }
                    World.selectAndWait(0, 5);
                    break;
                case 172:
                case 173:
                case 183:
                    World.selectObject(old);
                    break;
                case 175:
                    GameController.worldState.adjustBase(0, 2621440);
                    break;
                case 184:
                    World.needsRefresh = true;
                    if (GameController.worldState.pendingSlot == -1) {
                        GameController.setSubState(0);
                        World.requestSelect(0, -1);
                        break;
                    }
                    World.startSelection(837, 836, 8);
                    break;
                default:
                    break;
            }
        }
        // Command 168 is the detour from orderSimpleAt. Status 16 ends; success sets status 32 so
        // the next route skips the detour, and failure drops the queued command.
        if (endedCommand == 168) {
            clearStatus(16);
            if (didFail) {
                queuedCommand = -1;
                queuedTarget = null;
            } else {
                addStatus(32);
            }
        }
        // A non-paired command that succeeds notifies its goal, and slot 0 also records a
        // milestone and progress for the goal's type.
        if (old != null && partner == null && !didFail) {
            old.handleEvent(endedCommand, this);
            if (hostim) {
                World.markMilestone(old.typeId);
                GameController.worldState.setProgressFor(old.typeId);
            }
        }

        // The queued command is issued only when the new command 0 can be interrupted. The queue
        // is cleared first, so issue can queue again.
        if (queuedCommand != -1 && isIdle()) {
            int queued = queuedCommand;
            Unit queuedGoal = queuedTarget;
            queuedCommand = -1;
            queuedTarget = null;
            issue(queued, queuedGoal, queuedX, queuedY);
        }
    }

    /**
     * React to a command completed on this unit by another character.
     *
     * @return {@code true} if the pairing should end
     */
    public final boolean triggerEvent(int event, Unit2 actor) {
        int actorSlot = actor.slot;
        int ownSlot = this.slot;

        int[] cargs = Unit.scratch;
        // resolveAction writes the combo flags, reaction command and marker into scratch indices 0
        // to 2. They are copied into locals before issue below runs.
        GameController.worldState.resolveAction(cargs, actorSlot, ownSlot, event);

        int comboFlags = cargs[0];
        int reaction = cargs[1];
        int marker = cargs[2];

        if ((comboFlags & 0x40) != 0) {
            World.tryAssign(25, actor, this);
        }

        // Events 106 and 101 order no reaction. Instead the unit drops to command 0 and gets flag
        // 256, which makes the next idle decision order command 182.
        if (event != 106 && event != 101) {
            if (reaction != -1) {
                Unit2 reactionTarget = actor;
                // The reaction targets the actor only for pair commands or command 110; other
                // reactions run without a target.
                if ((GameController.worldState.getSlotFlags(reaction) & 1) == 0 && reaction != 110) {
                    reactionTarget = null;
                }

                // A reaction 13 to slot 0 raises event 11 when this slot already has unit flag 8,
                // and adds unit flag 8192 in any case.
                if (actorSlot == 0 && reaction == 13) {
                    if (GameController.worldState.hasUnitFlag(ownSlot, 8)) {
                        GameController.worldState.raiseEvent(11);
                    }
                    GameController.worldState.addUnitFlag(ownSlot, 8192);
                }

                issue(reaction, reactionTarget, comboFlags, 0);

                if (marker != -1) {
                    World.spawnMarker(posX, posY, marker, 0);
                }
            }
        } else {
            orderSimple(0, null);
            addFlags(256);
        }
        // Bit 0x20 of the combo flags tells the caller to end the pairing.
        return (comboFlags & 0x20) != 0;
    }

    /**
     * React to a command aimed at this unit by another character.
     *
     * @return {@code true} if a reaction command was ordered
     */
    public final boolean triggerEvent(int event, Unit2 actor,
                                             Unit object) {
        // A charging unit ignores the event. Event 25 is accepted only from the object whose slot
        // matches getObjMin for this slot.
        if (isCharging()) {
            return false;
        }

        if (event == 25 && GameController.worldState.getObjMin(slot) != object.slot) {
            return false;
        }
        int[] cargs = Unit.scratch;
        // The combo values are read from the scratch array right after resolveAction fills it,
        // before cancel() or order() can reuse that array.
        GameController.worldState.resolveAction(cargs, actor.slot, this.slot, event);
        int reaction;
        if ((reaction = cargs[1]) != -1) {
            Unit reactionTarget;
            // Combo bit 0x4000 aims the reaction at the object instead of the actor.
            if ((cargs[0] & 0x4000) != 0) {
                reactionTarget = object;
            } else {
                reactionTarget = actor;
            }

            // The current command is cancelled, then the reaction goes through order, which issues
            // it or queues it. Status 8 marks the unit so that isValidTarget skips it.
            cancel();
            order(reaction, reactionTarget, 0, 0);
            addStatus(8);
            return true;
        }
        return false;
    }

    /**
     * Enter a command stage.
     */
    private final void applyLevel(int cat) {
        this.kind = cat;
        int cmd = this.command;
        Unit old = goal;
        Unit bi_2 = this.getTargetUnit();
        int ait = argX;
        int major = argY;
        boolean hostim = slot == 0;

        // When slot 0 has a partner, each stage it starts moves the world focus to that partner.
        if (hostim && bi_2 != null) {
            GameController.worldState.setFocus(bi_2.slot);
        }

        boolean acv = false;
        switch (cat) {
            case 0:
                // Stage 0 returns to idle, except from postures 6 and 7. There retryCount is
                // lowered and stage 33 stands the unit up first, after which finish repeats stage
                // 0.
                if (subState != 7 && subState != 6) {
                    tickMovement(1);
                    break;
                }
                retryCount--;
                applyLevel(33);
                break;

            case 1:
                orderSimpleAt(old, ait, major);
                break;

            case 2:
            case 3:
                if (old != null) {
                    faceUnit(old);
                } else {
                    faceTowards(ait - posX, major - posY);
                }
                if (cat == 3) {
                    // Stage 3 turns the unit around: (facing + 2) & 3 maps 0 to 2, 1 to 3, 2 to 0
                    // and 3 to 1.
                    setFacing(facing + 2 & 3);
                }
                this.stop();
                break;

            case 4:
                setFacing(old.facing);
                this.stop();
                break;

            case 5:
            case 6:
            case 7:
                spawnEffect(cmd, cat);
                acv = true;
                break;

            case 8:
                tickMovement(5);
                break;

            case 9:
                tickMovement(6);
                break;

            case 10:
                // Stage 10 cancels the partner's command and then ends this stage.
                getTargetUnit().cancel();
                stop();
                break;

            case 11:
                tickMovement(7);
                break;

            case 12:
                // Once introShown is set, stages 12, 13 and 15 queue a message on the goal and
                // leave the stage open. Before that, they show a selection and end. Stage 14
                // queues message 3 for command 122 or 4 otherwise, and sets introShown.
                if (GameController.stats.introShown) {
                    GameUtil.queueMessage(1, old);
                    break;
                }
                World.selectWithWait(655, 475);
                stop();
                break;

            case 13:
                if (GameController.stats.introShown) {
                    GameUtil.queueMessage(0, old);
                    break;
                }
                World.selectWithWait(654, 468);
                stop();
                break;

            case 14:
                if (cmd == 122) {
                    GameUtil.queueMessage(3, old);
                } else {
                    GameUtil.queueMessage(4, old);
                }
                GameController.stats.introShown = true;
                break;

            case 15:
                if (GameController.stats.introShown) {
                    GameUtil.queueMessage(2, old);
                    break;
                }
                World.selectWithWait(656, 482);
                stop();
                break;

            case 16:
                // Stage 16 needs slot 0, a successful trySpend of argX and a kind-18 goal. The
                // goal then enters guard mode for a 7500 ms action, and finish undoes this unless
                // it is called for cleanup only.
                if (hostim
                        && GameController.worldState.trySpend(ait)
                        && old.getKind() == 18) {
                    old.enterGuardMode();
                    GameUtil.setHudMode(1);
                    startTimedAction(4, 7500, -1, false, false);
                    GameController.worldState.activeFlag = true;
                    break;
                }
                fail(false);
                break;

            case 17:
                startTimedAction(4, 7500, -1, false, false);
                GameController.worldState.activeFlag = true;
                break;

            case 18:
                startTimedAction(4, 7500, -1, false, false);
                GameController.worldState.activeFlag = true;
                break;

            case 19: {
                // The action lasts 5000 ms, or 7000 with a kind-13 goal. Posture 1 or 2 plays
                // animation 55 instead of 4. Command 141 takes the value offset from argX instead
                // of 458752.
                int mlc = 5000;
                if (hostim) {
                    int amount = 458752;
                    if (cmd == 141) {
                        amount = GameController.stats.amountFor(ait);
                    }
                    GameController.worldState.setValueOffset(0, amount);
                    GameController.worldState.activeFlag = true;
                }
                if (old.getKind() == 13) {
                    old.enterIdle();
                    mlc = 7000;
                }
                int cic = 4;
                if (subState == 2 || subState == 1) {
                    cic = 55;
                }
                startTimedAction(cic, mlc, -1, false, false);
                acv = true;
                break;
            }

            case 20: {
                int ori;
                // Stage 20 depends on the goal's kind. Kind 16 waits 15000 ms in state 8, kind 3
                // previews and links the goal for 8000 ms, and kind 2 enters its mode for 8000 ms;
                // finish reverses each.
                if ((ori = old.getKind()) == 16) {
                    if (hostim) {
                        GameController.worldState.setValueOffset(3, 655360);
                        GameController.worldState.activeFlag = true;
                    }
                    old.enterStandby();
                    startTimed(15000, false);
                    acv = true;
                    break;
                }
                if (ori == 3) {
                    old.enterPreview();
                    old.addTarget(this);
                    if (hostim) {
                        GameController.worldState.activeFlag = true;
                    }
                    startTimedAction(4, 8000, -1, false, false);
                    acv = true;
                    break;
                }
                if (ori == 2) {
                    if (hostim && !this.hasStatus(1024)) {
                        GameController.worldState.setValueOffset(3, 655360);
                        GameController.worldState.activeFlag = true;
                    }
                    old.enterMode();
                    startTimedAction(4, 8000, -1, false, false);
                }
                break;
            }

            case 21:
                if (hostim) {
                    GameController.worldState.setValueOffset(2, 3276800);
                    GameController.worldState.activeFlag = true;
                }
                // Command 134 plays animation 23 and any other command 24, both for 2000 ms.
                startTimedAction(cmd == 134 ? 23 : 24, 2000, -1, false, false);
                break;

            case 22:
            case 23:
                applyPhaseLevel(cat);
                acv = true;
                break;

            case 24:
                old.startRest();
                stop();
                acv = true;
                break;

            case 25:
                old.stopRest();
                stop();
                acv = true;
                break;

            case 26: {
                Unit other;
                // Stage 26 prefers a type-9 object whose cell has the same low four bits of
                // lightAt as the goal's cell and whose facing differs from the goal's, ordering
                // command 159 on it. Otherwise command 110 is ordered on the goal.
                if ((other = World.findObjectByType(9)) != null) {
                    int goalCellX = GameController.stats.decodeX(old.posX);
                    int goalCellY = GameController.stats.decodeY(old.posY);
                    int otherCellX = GameController.stats.decodeX(other.posX);
                    int otherCellY = GameController.stats.decodeY(other.posY);
                    int goalZone = GameController.stats.lightAt(goalCellX, goalCellY) & 0xf;
                    int otherZone = GameController.stats.lightAt(otherCellX, otherCellY) & 0xf;
                    int facingDiff = Math.abs(other.facing - old.facing);
                    if (goalZone == otherZone && facingDiff != 0) {
                        issue(159, other, 0, 0);
                    } else {
                        issue(110, old, 0, 0);
                    }
                } else {
                    issue(110, old, 0, 0);
                }
                acv = true;
                break;
            }

            case 27: {
                Unit itc;
                // Stage 27 switches the goal to a usable object for bit 128 and ends without
                // reserving a slot on it.
                if ((itc = World.findUsableObject(128)) != null) {
                    this.goal = itc;
                    this.stop();
                    break;
                }
                fail(false);
                break;
            }

            case 28:
                if (hostim) {
                    GameController.worldState.setValueOffset(5, 196608);
                    GameController.worldState.activeFlag = true;
                }
                startTimedAction(53, 10000, -1, false, false);
                break;

            case 29: {
                // Slot 0 waits in state 8 and resets the menu. Other slots may show a selection
                // when there are exactly two players, the map mode is their group and no task
                // exists; they then leave through state 9.
                if (hostim) {
                    tickMovement(8);
                    World.resetMenu();
                    break;
                }
                Unit2[] player1;
                if ((player1 = World.getPlayers()).length == 2
                        && GameController.stats.mode == GameController.worldState.getObjGroup(slot)
                        && !GameController.worldState.hasAnyTask()) {
                    World.selectWithMode(669, GameController.worldState.getObjIcon(slot));
                }
                tickMovement(9);
                break;
            }

            case 30:
                World.handleCodeB(cmd, ait);
                this.stop();
                break;

            case 31: {
                int no2 = GameController.worldState.pickSlotFor(old);
                World.selectTargetSlot(no2, GameController.worldState.visitsOf(no2), true);
                stop();
                break;
            }

            case 32:
                if (World.isUserControlInput()
                        && GameController.getSubState() == GameController.worldState.getObjGroup(slot)
                        && GameController.stats.mode != 0) {
                    World.selectWithMode(668, 667);
                }
                stop();
                break;

            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                applyGuard(cat);
                break;

            case 42:
                if (hostim) {
                    useItem();
                    break;
                }
                stop();
                break;
            case 43:
                if (hostim) {
                    sendSpecialMove();
                    break;
                }
                stop();
                break;
            case 44:
                if (hostim) {
                    chooseSpriteVariant();
                    break;
                }
                stop();
                break;
            case 45:
                World.beginBuildAction(old);
                stop();
                break;
            case 46:
                World.handleCodeE();
                stop();
                break;
            case 47:
                useArgX();
                break;
            case 48:
                useTwo();
                break;

            case 49:
                old.spawnUnit();
                stop();
                break;
            case 50:
                old.resetRecovery();
                stop();
                break;
            case 51:
                old.enterTarget();
                startTimedAction(0, 60000, -1, false, false);
                acv = true;
                break;
            case 52:
                if (hostim) {
                    GameController.worldState.setValueOffset(2, -327680);
                    GameController.worldState.setValueOffset(1, 655360);
                    GameController.worldState.activeFlag = true;
                }
                startTimedAction(4, 2000, -1, false, false);
                break;
            case 53: {
                // Stage 53 redirects to the goal's linked unit and goes on as stage 34, which
                // faces or turns before taking a posture.
                Unit sel2 = old.getLinkedUnit();
                this.goal = sel2;
                faceUnit(sel2);
                applyLevel(34);
                break;
            }
            case 54:
                if (hostim) {
                    GameController.worldState.setValueOffset(5, 393216);
                    GameController.worldState.activeFlag = true;
                }
                // Stage 54 swaps the goal for its rider before resting it, so finish stops the
                // rest on the rider.
                this.goal = this.goal.findRider();
                this.goal.startRest();
                startTimedAction(55, 15000, -1, false, false);
                break;
            case 55:
                // Stage 55 only checks readiness; when the command is ready, the stage stays open.
                if (!GameUtil.isCommandReady(cmd)) {
                    fail(false);
                }
                break;
            case 56:
                // Stage 56 picks animation and duration from the goal's type. Types 130 and 131
                // give 12 for 3700 ms, 126 gives 12 for 7800, 120 gives 35 for 1700, 164 gives -4
                // for 2270, 96 gives 52 for 3000, 148 and 149 give 5 for 1120, and 150 and 151
                // give 5 for 1520. finish raises a matching event.
                if (old.typeId != 131 && old.typeId != 130) {
                    if (old.typeId == 126) {
                        startTimedAction(12, 7800, -1, false, false);
                    } else if (old.typeId == 120) {
                        startTimedAction(35, 1700, -1, false, false);
                    } else if (old.typeId == 164) {
                        startTimedAction(-4, 2270, -1, false, false);
                    } else if (old.typeId == 96) {
                        startTimedAction(52, 3000, -1, false, false);
                    } else if (old.typeId != 148 && old.typeId != 149) {
                        if (old.typeId == 150 || old.typeId == 151) {
                            startTimedAction(5, 1520, -1, false, false);
                        }
                    } else {
                        startTimedAction(5, 1120, -1, false, false);
                    }
                } else {
                    startTimedAction(12, 3700, -1, false, false);
                }
                old.resetMode();
                break;
            case 57: {
                int mc;
                // Stage 57 completes the command directly through readTileTime unless deadlineA is
                // above a non-negative coreValue. In that case World state 21 is set instead.
                if ((mc = GameController.stats.coreValue()) < 0) {
                    World.selectWithWait(950, 946);
                    readTileTime();
                    break;
                }
                if (GameController.worldState.deadlineA > mc) {
                    World.setState(21);
                    break;
                }
                World.selectWithWait(948, 946);
                readTileTime();
                break;
            }
            case 58:
                startTimedAction(4, 7500, -1, false, false);
                GameController.worldState.activeFlag = true;
                break;
            case 59:
                // Stage 59 runs its selection only once, because flagL stays set afterwards.
                if (!GameController.worldState.flagL) {
                    GameController.worldState.flagL = true;
                    World.startSelection(831, 830, 5);
                }
                break;
            default:
                break;
        }
        // Stages that set acv let slot 0 try assignment 22 when the command's flags contain
        // 0x100000.
        if (hostim && acv && (GameController.worldState.getSlotFlags(cmd)
                & 0x100000) != 0) {
            World.tryAssign(22, this, this.goal);
        }
        // While status 2 from cancel is still set, any stage entered is failed at once without a
        // message.
        if (hasStatus(2)) {
            fail(true);
        }
    }

    private void spawnEffect(int cmd, int i) {
        Unit itcno;
        // Command 167 ends at once when the type-10 object has status 64.
        if (cmd == 167
                && (itcno = World.findObjectByType(10)) != null
                && itcno.hasStatus(64)) {
            this.stop();
            return;
        }

        int scan = -1;
        // Stage 5 for slot 0 uses effect 763 for facings 0 and 3 and 764 otherwise. It also plays
        // one random sound from the list for its variant, soundsB when object slot field 0 is 1.
        if (i == 5 && slot == 0) {
            scan = facing != 3 && facing != 0 ? 764 : 763;
            if (GameController.worldState.getObjSlot(slot, 0) == 1) {
                if (soundsB != null && soundsB.length > 0) {
                    AudioPlayer.playSoundInBackground(soundsB[GameController.randomRange(0, soundsB.length - 1)], 1);
                }
            } else if (soundsA != null && soundsA.length > 0) {
                AudioPlayer.playSoundInBackground(soundsA[GameController.randomRange(0, soundsA.length - 1)], 1);
            }
        }
        boolean c = false;
        // A nonzero argX selects the effect from the lookup table and scales it by duration,
        // except for commands 127, 151 and 152.
        if (cmd != 151 && cmd != 152 && cmd != 127 && argX != 0) {
            scan = GameController.lookupTableValue(argX);
            c = true;
        }

        // Stage 7 passes -1 so that the action ends with its animation. Command 17 lasts 5000 ms
        // and the rest 2000.
        int timeout = i == 7 ? -1 : 2000;
        if (cmd == 17) {
            timeout = 5000;
        }
        startTimedAction(-1, timeout, scan, c, false);

        // Slot 0 sets value offsets that finish resets for stages 5 to 7: offset 3 for command
        // 163, and offset 5 for commands 15, 16 and 17.
        if (slot == 0) {
            if (cmd == 163) {
                GameController.worldState.setValueOffset(3, -1638400);
                return;
            }
            if (cmd == 15 || cmd == 16) {
                GameController.worldState.setValueOffset(5, 196608);
                return;
            }
            if (cmd == 17) {
                GameController.worldState.setValueOffset(5, 196608);
            }
        }
    }

    private void applyPhaseLevel(int catac) {
        int t2 = GameController.worldState.minuteOfDay;
        int ilc1 = GameController.worldState.nextDeadline(slot);
        if (catac == 22) {
            // Stage 22 caps the end time at 120 after now. For example, at minuteOfDay 600 with a
            // deadline of 900 the action ends at 720, while stage 23 keeps 900.
            ilc1 = Math.min(ilc1, t2 + 120);
        }
        int jump = ilc1 - t2;

        if (slot == 0) {
            GameController.worldState.activeFlag = true;
            GameController.worldState.setValueOffset(1, 65536);
        }

        clearSecondarySlot();
        // The pending command is 89 for facing 0 and 88 otherwise. finish clears it and reapplies
        // boost 9 when status 1024 is set.
        setPendingCommand(facing == 0 ? 89 : 88);

        startTimedAction(15, t2 + jump, -1, false, true);
    }

    private void applyGuard(int cmd) {
        // Stage 34 becomes 36 (posture 2, placed beside the goal) for a kind-6 goal. Otherwise the
        // unit turns around and takes posture 1 as stage 35.
        if (cmd == 34) {
            if (goal.getKind() == 6) {
                cmd = 36;
            } else {
                setFacing(facing + 2 & 3);
                cmd = 35;
            }
        }

        // Map the stage to the posture to take
        int mft;
        if (cmd == 33) {
            mft = 0;
        } else if (cmd == 35) {
            mft = 1;
        } else if (cmd == 36) {
            mft = 2;
        } else if (cmd == 37) {
            mft = 3;
        } else if (cmd == 40) {
            mft = 6;
        } else if (cmd == 38) {
            mft = 4;
        } else if (cmd == 39) {
            mft = 5;
        } else {
            mft = 7;
        }

        // If the unit is already in the posture, the stage ends. Otherwise the posture change
        // starts, and applyStance calls stop once the posture is reached.
        if (subState == mft) {
            stop();
        } else {
            pendingSub = mft;
            tickMovement(2);
        }
    }

    private void useItem() {
        int icc = GameController.worldState.getCostFor(command);
        int itcc;
        // When deadlineA covers the cost, advanceClock gets minus the cost and a timed marker
        // shows the amount. A shortfall fails the stage with message 263.
        if ((itcc = GameController.worldState.deadlineA) >= icc) {
            GameController.worldState.advanceClock(-icc, false);
            World.spawnTimedMarker(posX, posY, icc);
            stop();
        } else {
            fail(false);
        }
    }

    private void sendSpecialMove() {
        boolean aggui = true;
        Unit2[] ci2 = World.getPlayers();
        // The stage succeeds with more than one player or with any task pending, and fails with
        // message 286 otherwise.
        if (ci2.length > 1) {
            aggui = false;
        } else if (GameController.worldState.hasAnyTask()) {
            aggui = false;
        }

        if (aggui) {
            fail(false);
            return;
        }
        stop();
    }

    private void chooseSpriteVariant() {
        // Without slot index 12 or 11 the stage just ends. Otherwise command 7, or 14 about half
        // the time, replaces the current command on the same goal.
        if (GameController.worldState.findSlotIndex(12) == -1
                && GameController.worldState.findSlotIndex(11) == -1) {
            stop();
            return;
        }
        int chc = 7;
        if (GameController.randomPercent() < 50) {
            chc = 14;
        }
        orderSimple(chc, goal);
    }

    private void useArgX() {
        int ait = argX;
        // One unit of counter argX is spent to change the goal's kind to argX. With none left the
        // stage fails with message 249.
        if (GameController.worldState.getCount(ait) > 0) {
            GameController.worldState.addCounter(ait, -1);
            goal.changeKind(ait);
            stop();
        } else {
            fail(false);
        }
    }

    private void useTwo() {
        // Counters 0 and 1 must both be above zero. One unit of counter 1 is spent to give the
        // goal a bonus item; otherwise the stage fails with message 252.
        if (GameController.worldState.getCount(0) > 0
                && GameController.worldState.getCount(1) > 0) {
            GameController.worldState.addCounter(1, -1);
            goal.giveBonusItem();
            stop();
            return;
        }
        fail(false);
    }

    /**
     * End the current stage and continue with the next one.
     */
    public final void stop() {
        // Stages call this when they are done; finish(false) both cleans up and moves to the next
        // stage.
        finish(false);
    }

    private final void finish(boolean isst) {
        int opmc = GameController.stats.mode;
        int atc = GameController.worldState.getTriggerByteCount(this.command);
        boolean hostim = slot == 0;
        Unit old = this.goal;
        // Each stage kind's cleanup undoes what it set up: world value offsets, activeFlag, and
        // the goal's modes.
        switch (kind) {
            case 5:
            case 6:
            case 7:
                this.readTileInfo();
                if (hostim) {
                    if (this.command == 163) {
                        GameController.worldState.setValueOffset(3, 0);
                        break;
                    }
                    if (this.command != 15 && this.command != 16 && this.command != 17) {
                        break;
                    }
                    GameController.worldState.setValueOffset(5, 0);
                }
                break;
            case 16:
                // Stage 16's cleanup runs only on normal completion, and argX 8 also raises event
                // 36.
                if (!isst && old.getKind() == 18) {
                    old.exitGuardMode();
                    GameUtil.setHudMode(0);
                    GameController.worldState.activeFlag = false;
                    if (argX == 8) {
                        GameController.worldState.raiseEvent(36);
                    }
                }
                break;

            case 17:
                old.endGuard();
                GameController.worldState.activeFlag = false;
                break;

            case 18:
                old.endChannel();
                GameController.worldState.activeFlag = false;
                break;

            case 19:
                if (hostim) {
                    GameController.worldState.setValueOffset(0, 0);
                    GameController.worldState.activeFlag = false;
                }
                if (old != null && old.getKind() == 13) {
                    old.exitIdle();
                }
                break;

            case 20:
                if (hostim) {
                    GameController.worldState.setValueOffset(3, 0);
                    GameController.worldState.activeFlag = false;
                }
                if (old != null) {
                    int otc;
                    if ((otc = old.getKind()) == 16) {
                        old.exitStandby();
                        // When slot 0 ends a kind-16 standby and the map mode is not 0, flag 8 is
                        // set for that mode.
                        if (hostim && opmc != 0) {
                            GameController.worldState.setFlagByKind(opmc, 8);
                        }
                        break;
                    }
                    if (otc == 2) {
                        old.exitMode();
                        break;
                    }
                    if (otc == 3) {
                        old.enterDefend();
                        old.removeTarget(this);
                    }
                }
                break;

            case 21:
                if (hostim) {
                    GameController.worldState.setValueOffset(2, 0);
                    if (GameController.isCharacterType(opmc)) {
                        GameController.worldState.raiseEvent(10);
                    }
                    GameController.worldState.activeFlag = false;
                }
                break;

            case 22:
            case 23:
                if (hostim) {
                    GameController.worldState.setValueOffset(1, 0);
                    GameController.worldState.activeFlag = false;
                    // Stage 23 records the goal's priority as a flag for the map mode. Stage 22
                    // raises event 8 in use mode at sub index 82, or event 9 under user control
                    // when the sub state is a character type.
                    if (kind == 23 && opmc != 0) {
                        GameController.worldState.setFlagByKind(opmc, old.getPriority());
                    }
                    if (kind == 22) {
                        if (World.isUseMode() && GameController.getSubIndex() == 82) {
                            GameController.worldState.raiseEvent(8);
                        } else if (World.isUserControlInput() && GameController.isCharacterType(GameController.getSubState())) {
                            GameController.worldState.raiseEvent(9);
                        }
                    }
                }
                setPendingCommand(-1);
                clearSecondaryAction();
                break;

            case 28:
                if (hostim) {
                    GameController.worldState.setValueOffset(5, 0);
                    GameController.worldState.activeFlag = false;
                }
                break;

            case 51:
                if (old != null) {
                    old.exitTarget();
                }
                break;

            case 52:
                if (hostim) {
                    GameController.worldState.setValueOffset(2, 0);
                    GameController.worldState.setValueOffset(1, 0);
                    GameController.worldState.activeFlag = false;
                }
                break;

            case 54:
                if (hostim) {
                    GameController.worldState.setValueOffset(5, 0);
                    GameController.worldState.activeFlag = false;
                }
                old.stopRest();
                break;

            case 56:
                if (hostim) {
                    // Stage 56 leaves value offset 5 at 1310720 and raises the event for the
                    // goal's type: 24 for 130/131, 25 for 120, 26 for 164, 28 for 96, and 27 for
                    // 148 to 151.
                    GameController.worldState.setValueOffset(5, 1310720);
                }
                if (old.typeId != 131 && old.typeId != 130) {
                    if (old.typeId == 120) {
                        GameController.worldState.raiseEvent(25);
                    } else if (old.typeId == 164) {
                        GameController.worldState.raiseEvent(26);
                    } else if (old.typeId == 96) {
                        GameController.worldState.raiseEvent(28);
                    } else if (old.typeId == 148 || old.typeId == 149
                            || old.typeId == 150 || old.typeId == 151) {
                        GameController.worldState.raiseEvent(27);
                    }
                } else {
                    GameController.worldState.raiseEvent(24);
                }
                old.stopMoving();
                break;

            case 58:
                // Stage 58's cleanup runs only while World.transformPending is set, and it clears
                // that flag.
                if (World.transformPending) {
                    GameController.worldState.activeFlag = false;
                    World.selectWithWait(949, 946);
                    GameController.stats.resetLight();
                    GameUtil.setHudMode(0);
                    GameController.worldState.raiseEvent(13);
                    World.transformPending = false;
                }
                break;
            default:
                break;
        }

        // Continue with the next stage of the command, or complete it
        if (!isst) {
            // Stages run in order from 0 to getTriggerByteCount - 1. For example, with a count of 3
            // this runs stages 1 and 2 after stage 0 and then completes the command. With isst
            // set, only the stage cleanup above runs, and nothing advances or completes.
            if (retryCount < atc - 1) {
                retryCount++;
                applyLevel(GameController.worldState.getTriggerByte(this.command, retryCount));
                return;
            }
            readTileTime();
        }
    }

    /**
     * Cancel the current command, also cancelling the partner's when paired.
     */
    public final void cancel() {
        int skl;
        // A pair command without flag 0x80000 also cancels the partner when the partner is another
        // slot. Status 2 is then set and the command fails passively, so no message is shown.
        if (((skl = GameController.worldState.getSlotFlags(this.command)) & 1) != 0
                && (skl & 0x80000) == 0
                && getTargetUnit() != null
                && getTargetUnit().slot != this.slot) {
            getTargetUnit().cancel();
        }
        addStatus(2);
        fail(true);
    }

    private final void fail(boolean passive) {
        // Status 4 marks the failure for readTileTime, and activeFlag is cleared whatever the
        // stage kind.
        GameController.worldState.activeFlag = false;
        addStatus(4);
        int skh = -1;
        int title = 237;
        // Kinds that need cleanup end through finish(true) and complete at once. Kinds 20 to 23
        // and 54 stop normally, so their cleanup and later stages run. Kinds with a message id
        // show it to slot 0 unless passive, and then complete.
        switch (kind) {
            case 1:
                skh = 242;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 19:
            case 24:
            case 25:
            case 26:
            case 28:
            case 31:
            case 51:
            case 52:
                finish(true);
                readTileTime();
                break;
            case 16:
                skh = 673;
                // Stage 16 shows message 673 with a title chosen by argX.
                title = GameController.stats.messageFor(argX);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 54:
                stop();
                break;
            case 27:
                if (command == 161) {
                    skh = 278;
                    break;
                }
                skh = 265;
                break;
            case 42:
            case 55:
                skh = 263;
                break;
            case 43:
                skh = 286;
                break;
            case 44:
                skh = 802;
                break;
            case 47:
                skh = 249;
                break;
            case 48:
                skh = 252;
                break;
            default:
                break;
        }
        if (skh != -1) {
            if (!passive && slot == 0) {
                World.selectWithWait(skh, title);
            }
            readTileTime();
        }
    }

    /**
     * Set the wanted behaviour bits (0x5e) before an idle decision: the player's are the needs
     * below their thresholds (DailyRoutine.collectFlags), another character wants one of the skill
     * bits, drawn anew each time.
     */
    private final void chooseWants() {
        int wants;
        if (slot == 0) {
            wants = GameController.worldState.collectFlags();
        } else {
            wants = skillMasks[GameController.randomRange(0, skillMasks.length - 1)];
        }
        // Only the bits in 0x5e change, and 0x5e is the OR of all skillMasks entries. For example,
        // flags 0x121 with wants 0x08 becomes 0x129: bits 0x100, 0x20 and 0x01 stay and 0x08 is
        // added.
        flags = flags & ~0x5e | wants & 0x5e;
    }

    /**
     * Pick an idle action from the behaviour flags.
     */
    private final void clearPending() {
        int flag_f;

        // Flag 0x100 or 0x01 orders command 182 on a kind-4 object, or a kind-33 object when there
        // is none. Flag 0x100 is set by events 106 and 101 in triggerEvent and after 30000 ms in
        // hasBlocking.
        if (((flag_f = flags) & 0x101) != 0) {
            Unit obcj2;
            if ((obcj2 = World.findObjectByKind(4)) == null) {
                obcj2 = World.findObjectByKind(33);
            }
            orderSimple(182, obcj2);
            return;
        }

        // No decision is made while an active actor exists and it is this unit, or while this unit
        // has type 0.
        if (World.getActiveActor() != null
                && (World.getActiveActor().equals(this)
                || this.typeId == 0)) {
            return;
        }

        // A pairing action is tried only after the detach cooldown and with flag 0x20 set. Slot 0
        // also needs vibration and hints on, and other slots must not want bit 4.
        if (detachTimer == -1
                && (flags & 0x20) != 0
                && (slot != 0 || GameController.isVibrateOn() && World.isHintEnabled())
                && (slot == 0 || (flags & 4) == 0)
                && hasBlocking()) {
            return;
        }

        // Use an object matching one of the flag bits, starting at a random one
        if ((flag_f & 0x5e) != 0) {
            // The scan starts at a random mask, or at mask 4 when bit 4 is wanted, and wraps
            // around so each mask is tried once. The first wanted mask with a usable object orders
            // that type's command and clears the type's flag bit.
            int r = GameController.randomRange(0, skillMasks.length - 1);
            if ((flag_f & 4) != 0) {
                r = GameUtil.indexOfInt(4, skillMasks);
            }

            for (int j = 0; j < skillMasks.length; j++) {
                int skc2 = skillMasks[r];
                Unit bcj1;
                if ((flag_f & skc2) != 0 && (bcj1 = World.findUsableObject(skc2)) != null) {
                    DungeonLevel map = GameController.stats;
                    int type = bcj1.typeId;
                    orderSimple(map.commandForType(type), bcj1);
                    int bit = map.flagForType(type);
                    flags &= ~bit;
                    return;
                }
                r = (r + 1) % skillMasks.length;
            }
            return;
        }
    }

    /**
     * Try to start an action with another character.
     *
     * @return {@code true} if an action was started or is pending
     */
    private final boolean hasBlocking() {
        Unit2 j = null;
        // The current partner is preferred while it is still a valid choice.
        if (partnerSlot != -1) {
            j = World.findPlayerById(partnerSlot);
            if (!isValidTarget(j)) {
                j = null;
            }
        }
        int slot_mg = this.slot;
        // The unit heads for the type-10 object with command 167 and sets 0x200 when its group
        // differs from the map mode, the mode is not a character type and unit flag 1 is unset;
        // slot 0 also needs vibration. While 0x200 is set, other slots raise 0x100 after 30000 ms,
        // and slot 0 just clears 0x200.
        if (GameController.worldState.getObjGroup(slot_mg) != GameController.stats.mode
                && !GameController.isCharacterType(GameController.stats.mode)
                && !GameController.worldState.hasUnitFlag(slot_mg, 1)
                && (slot_mg != 0 || GameController.isVibrateOn())) {
            if ((flags & 0x200) != 0) {
                if (slot_mg != 0) {
                    if (stateTimer > 30000) {
                        flags |= 0x100;
                    }
                } else {
                    flags &= ~0x200;
                }
                return true;
            }

            Unit bd2;
            if ((bd2 = World.findObjectByType(10)) != null) {
                orderSimple(167, bd2);
                flags |= 0x200;
                return true;
            }
        } else {
            flags &= ~0x200;
        }

        // Pick a valid character, starting at a random one
        if (j == null) {
            // Without a partner, the players are checked from a random start in wrapping order, so
            // each one is tried once.
            Unit2[] players = World.getPlayers();
            int length = players.length;
            int pick = GameController.randomRange(0, length - 1);
            for (int tried = 0; tried < length; tried++) {
                Unit2 jj = players[pick];
                pick = (pick + 1) % players.length;
                if (isValidTarget(jj)) {
                    j = jj;
                    break;
                }
            }
        }

        if (j != null) {
            int chc;
            // randomPercent chooses the action: below 30 gives command 65, 30 to 69 gives 93, and
            // anything higher gives 79.
            if ((chc = GameController.randomPercent()) < 30) {
                orderSimple(65, j);
            } else if (chc < 70) {
                orderSimple(93, j);
            } else {
                orderSimple(79, j);
            }
            return true;
        }

        return false;
    }

    /**
     * Return {@code true} when the given character can be chosen for an action.
     */
    private final boolean isValidTarget(Unit2 candidate) {
        // The candidate must be a non-null unit other than this one and not the active actor. It
        // must not be slot 0 while any actor is active, and must not be charging. It must be free
        // or paired with this unit, have no reaction pending (status 8), and have status 1024 only
        // when this slot has object 12.
        if ((candidate != null && candidate.equals(this))
                || candidate == null) {
            return false;
        }
        Unit activeActor = World.getActiveActor();
        if (candidate != null && candidate.equals(activeActor)) {
            return false;
        }
        if (candidate.slot == 0 && activeActor != null) {
            return false;
        }
        if (candidate.isCharging()) {
            return false;
        }
        if (candidate.partnerSlot != -1
                && candidate.partnerSlot != this.slot) {
            return false;
        }
        if (candidate.hasStatus(8)) {
            return false;
        }
        if (candidate.hasStatus(1024)
                && GameController.worldState.findObjIndexFor(this.slot, 12) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Clear all behaviour flags.
     */
    public final void clearFlags() {
        flags = 0;
    }

    /**
     * Add behaviour flag bits.
     */
    public final void addFlags(int maxbit) {
        flags |= maxbit;
    }

    /**
     * Apply a temporary boost of the given kind.
     */
    public final void setTemporaryBoost(int chargetype) {
        // Kinds 4, 5 and 7 add status 4096, the slower walk in applyPhase, and kind 6 adds 2048,
        // the faster walk. Kind 9 adds 1024 and, outside direct control, pending command 96 with
        // slot animation 93.
        switch (chargetype) {
            case 4:
            case 5:
            case 7:
                addStatus(4096);
                break;
            case 6:
                addStatus(2048);
                break;
            case 9:
                addStatus(1024);
                if (!World.isDirectControl()) {
                    setPendingCommand(96);
                    setSlotAnimation(93, 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Remove a temporary boost of the given kind.
     */
    public final void clearTemporaryBoost(int mgoptions) {
        // Each kind removes what setTemporaryBoost added for it.
        switch (mgoptions) {
            case 4:
            case 5:
            case 7:
                clearStatus(4096);
                break;
            case 6:
                clearStatus(2048);
                break;
            case 9:
                clearStatus(1024);
                if (!World.isDirectControl()) {
                    setPendingCommand(-1);
                    clearSecondarySlot();
                }
                break;
            default:
                break;
        }
    }

    private void clearSecondaryAction() {
        // Reapply boost 9 while its status is set
        if (hasStatus(1024)) {
            // finish calls this right after clearing the pending command for stages 22 and 23, so
            // boost 9 gets its pending command 96 back.
            setTemporaryBoost(9);
        }
    }

    /**
     * Pair this character with another one.
     */
    public final void attachTo(Unit2 bi1) {
        // Both sides are written, so each holds the other's slot, loses any detach cooldown and
        // gets flag 0x20.
        partnerSlot = bi1.slot;
        detachTimer = -1;
        addFlags(32);
        bi1.partnerSlot = slot;
        bi1.detachTimer = -1;
        bi1.addFlags(32);
    }

    private final void detach() {
        Unit2 partner;
        // The partner side is cleared only if its slot still maps to a player. Both sides then
        // start the 20000 ms cooldown from 0.
        if ((partner = World.findPlayerById(partnerSlot)) != null) {
            partner.flags &= ~0x20;
            partner.partnerSlot = -1;
            partner.partnerTimer = 0;
            partner.detachTimer = 0;
        }
        flags &= ~0x20;
        partnerSlot = -1;
        partnerTimer = 0;
        detachTimer = 0;
    }

    private final boolean hasSupport() {
        int route;
        // The result is true when the lowest bit of the work days for this slot's rank and tier is
        // set, when type 0 has a nonzero count 31, or when unit flag 1 is set. It enables running
        // cells and path mode 2.
        if ((route = GameController.worldState.getObjRank(slot)) != -1) {
            int tier = GameController.worldState.getObjTier(slot);
            if ((GameController.worldState.getWorkDays(route, tier) & 1) != 0) {
                return true;
            }
        }
        if (this.typeId == 0
                && GameController.worldState.getCount(31) != 0) {
            return true;
        }
        return GameController.worldState.hasUnitFlag(slot, 1);
    }

    /**
     * Move onto a slot of the given unit, face away from it and start command 137.
     */
    public final void engage(Unit host) {
        // A slot is reserved on the host, and the unit snaps to that slot's pixel centre read from
        // the scratch array.
        lockOn(host);

        int[] pb6 = Unit.scratch;
        host.getPixelCenter(pb6, attackSlot);
        setPosition(pb6[0], pb6[1]);

        faceUnit(host);
        // faceUnit followed by a half turn leaves the unit facing away from the host. Posture 4 is
        // set directly with no transition, and command 137 makes isCharging true.
        setFacing((facing + 2) % 4);
        subState = 4;
        pendingSub = 4;
        target = host;
        host.addTarget(this);

        if (slot == 0) {
            World.notifyBlocked(host);
        }

        orderSimple(137, host);
    }
}
