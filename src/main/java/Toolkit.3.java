import javax.microedition.rms.RecordStore;

public final class Toolkit extends BaseCanvas
{
	public int[] keyCodes = new int[]{12, 15, 16, 14, 94, 13};
	public int[] flipOrder = new int[]{20, 21, 22};
	private static int[][] slotCells = new int[20][5];
	private static boolean[] slotDone = new boolean[20];
	public static final int[] effectIds;
	public static final int[] columnOffsets;
	public static final int[] bonusLimits;
	public static final int[] baseLengths;
	public static final int[] bonusLengths;
	public static Rect gameRect;
	public static Rect itemSink;
	public static Rect bonusFont;
	public static Rect cursorRect;
	public static boolean dirty;
	public static boolean active;
	public static String labelText;
	public static byte difficulty;
	public static int labelLength;
	public static boolean fastMode;
	public static int[] counters;
	public static int[] cursorPositions;
	public static int[] cardIndices;
	public static int[] cardSlots;
	public static int hiddenCount;
	public static byte saveFlags;
	public static int roundNumber;
	public static boolean isLoading;
	public static int attemptsLeft;
	public static int livesLeft;
	public static RecordStore recordStore;
	public static ElementRegistry boardSink;
	public static ResourceCache currentScreen;
	public static Toolkit instance;
	public static short[] slotCounters;
	public static short[] slotLimits;
	public static short[] slotResets;
	public static byte[] slotActive;
	public static short endY;
	public static UiElement[][] boardCards;
	public static int boardCount;
	public static int cooldown;
	public static String dialogTitle;
	public static String dialogMessage;
	public static int lockMask;
	public static UiElement builder;
	public static final Rect defaultRect;
	public static final Rect borderTemplate;
	public static int animMode;
	public static UiElement dragCard;
	public static int lastScreenId;

	// Runs the scripted behaviour of an event for the given frame; events 6 to 19 share one handler.
	private static final void dispatchEvent(UiElement[] elements, int eventId, int frame)
	{
		// Only the handler choice uses eventType; the slot and the hide calls still use the real
		// eventId.
		int eventType = eventId >= 6 && eventId <= 19 ? 6 : eventId;
		int slot = findSlot(eventId);

		try
		{
			switch (eventType)
			{
				case 0:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 1)
						{
							elements[i].pendingRemoval = true;
							break;
						}

					setHidden(eventId, true);
					break;

				case 1:
					refreshSlots(elements, eventId, frame, findSlot(eventId));
					break;

				case 2:
					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].type == 1)
						{
							elements[i].bounds.copyFrom(cursorRect);
							elements[i].style = 1;
							elements[i].pendingRemoval = true;
						}

						if (elements[i].type == 0)
						{
							if (elements[i].imageIndex == 141)
								elements[i].pendingRemoval = true;

							if (elements[i].imageIndex == 90 || elements[i].imageIndex == 91)
							{
								elements[i].pendingRemoval = true;
								elements[i].visible = false;
							}
						}
					}

					break;

				case 3:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 3)
						{
							ResourceCache.pendingBounds = itemSink;
							ResourceCache.pendingSize = 3;
							ResourceCache.pendingFlag = 0;
							elements[i].alignment = 2;
							// Counter 1 and counter 2 both give 77, and higher counters give 77
							// plus counter minus 2, so counter 4 gives 79.
							elements[i].setTextId(slotCounters[slot] == 1 ? 77 : 77 + slotCounters[slot] - 2);
						}

					break;

				case 4:
				case 5:
					// Type 5 acts on frame 2 and type 4 on frame 5; every other frame does
					// nothing.
					if (eventType == 5 ? frame == 2 : frame == 5)
					{
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3 && cooldown != -1)
							{
								ResourceCache.pendingBounds = eventType == 5 ? bonusFont : itemSink;
								ResourceCache.pendingSize = 3;
								ResourceCache.pendingFlag = 0;
								ResourceCache.pendingImageId = cooldown;

								if (dialogTitle != null && dialogMessage != null)
								{
									elements[i].replaceFrom = dialogTitle;
									elements[i].replaceTo = dialogMessage;
									// The title and message are consumed here, so each replacement
									// applies to one shown text only.
									dialogTitle = null;
									dialogMessage = null;
								}

								elements[i].setTextId(cooldown);
								elements[i].alignment = 2;
								elements[i].selected = true;
								// Setting cooldown to -1 stops later type 3 elements and later
								// frames from showing the same text again.
								cooldown = -1;
								ResourceCache.resetPending();
								Flags.ready = true;
								setHidden(4 + animMode, true);
								break;
							}
					}

					break;

				case 6:
					if (frame == -10)
						if (getSlotMode(eventId) == 1)
						{
							setHidden(eventId, true);

							for (int i = 0; i < elements.length; ++i)
							{
								if (elements[i].type == 0 && elements[i].imageIndex == 14)
								{
									elements[i].pendingRemoval = true;

									// Only the element whose index equals counters[0] is given
									// image 19.
									if (i == counters[0])
										elements[i].imageIndex = 19;
								}
							}
						}
						else if (getSlotMode(eventId) == 2)
						{
							for (int i = 0; i < elements.length; ++i)
								elements[i].pendingRemoval = true;

							setHidden(eventId, true);
						}

					break;

				case 20:
					handleCardEvent(elements, eventId, frame, slot);
					break;

				case 21:
					if (frame == -10)
					{
						Flags.busy = true;
						Toolkit.instance.logoX = 0;

						for (int i = 0; i < elements.length; ++i)
						{
							UiElement element;

							if ((element = elements[i]).imageIndex == 158)
							{
								element.clipToGlobal = true;
								UiElement.globalClip = new Rect(element.bounds);
								UiElement.globalClip.resize(UiElement.globalClip.width(), 0);
							}

							if (element.imageIndex == 26)
							{
								element.clipToGlobal = true;

								if (difficulty == 1)
									element.imageIndex = (short)(26 + cardIndices[0]);
								else
									element.imageIndex = (short)(26 + cardSlots[0]);

								element.fitToImage();
							}
						}
					}
					else
					{
						UiElement.globalClip = borderTemplate;
						slotActive[slot] = 1;
						int currentSlot = findSlot(eventId);

						if (Toolkit.instance.hintCount == 0 || Toolkit.instance.hintCount == 2)
							setActive(eventId, false);
						else if (Toolkit.instance.hintCount == 1)
							setActive(eventId, true);

						if (slotCounters[currentSlot] == 12 && Toolkit.instance.hintCount == 1)
							setHidden(eventId, true);

						if (slotCounters[currentSlot] == 12 && Toolkit.instance.hintCount != 1)
						{
							setHidden(eventId, true);

							if (Toolkit.instance.hintCount == 0)
								unpauseTimer(spawnEffect(1600, 58, false));
						}

						for (int i = 0; i < elements.length; ++i)
							if (elements[i].imageIndex == 26)
							{
								elements[i].clipToGlobal = true;

								if (difficulty == 0)
									elements[i].imageIndex = (short)(26 + cardIndices[Toolkit.instance.logoX]);
								else
									elements[i].imageIndex = (short)(26 + cardSlots[Toolkit.instance.logoX]);

								Flags.busy = false;
								elements[i].fitToImage();

								// A reset value of -10 marks it as not yet recorded; the first
								// pass stores the current counter.
								if (slotResets[currentSlot] == -10)
									slotResets[currentSlot] = slotCounters[currentSlot];
							}
							else
								elements[i].clipToGlobal = false;

						// Forward stepping (hintCount 0 or 2) wraps when the counter reaches limit
						// minus 1. Backward stepping (hintCount 1) wraps when the counter falls to
						// the recorded reset value.
						if (Toolkit.instance.hintCount != 1 && slotCounters[currentSlot] >= slotLimits[currentSlot] - 1 || Toolkit.instance.hintCount == 1 && slotCounters[currentSlot] <= slotResets[currentSlot])
							switch (Toolkit.instance.hintCount)
							{
								case 0:
								case 2:
									slotCounters[currentSlot] = (short)(slotResets[currentSlot] - 1);
									Toolkit.instance.logoX++;

									// With hintCount 0, running past the last round stays on the
									// last index. For example, with roundNumber 3, logoX goes 2 to
									// 3 and back to 2. With hintCount 2 it wraps to 0 instead.
									if (Toolkit.instance.logoX == roundNumber && Toolkit.instance.hintCount == 0)
									{
										Toolkit.instance.logoX--;
										lastScreenId = 51;
										setHidden(eventId, true);
										unpauseTimer(spawnEffect(300, 59, false));
									}

									// roundNumber must be positive here, since a modulo by zero
									// throws and the catch below would swallow it.
									Toolkit.instance.logoX %= roundNumber;
									break;

								case 1:
									Toolkit.instance.logoX--;

									if (Toolkit.instance.logoX < 0)
										Toolkit.instance.logoX = roundNumber - 1;

									slotCounters[currentSlot] = (short)(slotLimits[currentSlot] - 1);
							}
					}

					break;

				case 22:
					stepSlotSelection(elements, eventId, frame, slot);
					break;

				case 23:
					if (frame == -10)
					{
						int litCount = 0;

						for (int i = 0; i < elements.length; ++i)
						{
							if (elements[i].imageIndex == 22)
							{
								++litCount;

								// Only the first hiddenCount elements with image 22 switch to 21.
								if (litCount <= hiddenCount)
									elements[i].imageIndex = 21;
							}
							else if (elements[i].imageIndex == 51)
								if (!fastMode)
								{
									int score = getTotalScore();

									// The score is clamped to 0..maxScore before scaling, and
									// maxScore must be nonzero. For example, a width of 100, score
									// 30 and maxScore 60 gives a shift of 50.
									int maxScore = baseLengths[1] + bonusLengths[1] + bonusLimits[1];

									if (score > maxScore)
										score = maxScore;

									if (score < 0)
										score = 0;

									// The element and its bounds are shifted by equal and opposite
									// amounts.
									elements[i].moveBy(ResourceCache.images[51].getWidth() * score / maxScore, 0);
									elements[i].bounds.translate(-ResourceCache.images[51].getWidth() * score / maxScore, 0);
								}
								else
								{
									elements[i].moveBy(ResourceCache.images[51].getWidth(), 0);
									elements[i].bounds.translate(-ResourceCache.images[51].getWidth(), 0);
								}

							if (elements[i].type == 3)
							{
								Rect scoreBounds;
								(scoreBounds = new Rect(elements[i].bounds)).right = scoreBounds.left + getStringWidth(new StringBuffer().append("").append(getTotalScore()).toString(), 8) + 5;
								scoreBounds.clampTo(defaultRect, false);
								scoreBounds.shift(12, 0);
								ElementRegistry.elements[0].bounds = scoreBounds;
								// The source element is moved 400 units right after its bounds are
								// copied to registry element 0.
								elements[i].bounds.shift(400, 0);
							}
						}
					}

					break;

				case 25:
					if (getSlotMode(eventId) != 0)
					{
						// In a nonzero mode the event hides two frames before its last frame.
						if (frame == ResourceCache.getFrameCount(eventId) - 2)
							setHidden(eventId, true);
					}
					else if (frame == -10)
					{
						setHidden(eventId, true);
						Toolkit.instance.clipLeft = spawnEffect(100, 67, true);
						// clipTop stays -1 unless changed before the last frame. That value picks
						// between hiding the event and spawning the monster.
						Toolkit.instance.clipTop = -1;
					}
					else if (frame == 5)
					{
						unpauseTimer(Toolkit.instance.clipLeft);
					}
					else if (frame == 7)
					{
						setTimer(Toolkit.instance.clipLeft, 40, 67, 40);
						unpauseTimer(Toolkit.instance.clipLeft);
					}
					else if (frame == ResourceCache.getFrameCount(eventType) - 1)
					{
						stopTimer(Toolkit.instance.clipLeft);
						Toolkit.instance.clipLeft = -1;

						if (Toolkit.instance.clipTop != -1)
						{
							Monster monster;
							(monster = new Monster(new Rect(elements[0].bounds))).bounds.placeAt(5, 5);
							monster.idle = false;
							monster.fleeing = true;
							elements[0] = monster;
							unpauseTimer(spawnEffect(400, 59, false));
						}
						else
						{
							setHidden(eventId, true);
							setSlotFlag(59);
						}
					}

					break;

				case 27:
					if (frame == -10)
					{
						// Only labelLength minus 1 markers are built. The last cursor position is
						// taken by the element moved in below.
						for (int i = 0; i < labelLength - 1; ++i)
						{
							short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[i]);
							Toolkit.boardSink.add(builder.createImageItem(position[0], position[1], (short)14, (byte)0));
						}

						if (getSlotMode(eventId) > 0)
						{
							for (int i = 0; i < elements.length; ++i)
								if (elements[i].imageIndex == 14)
								{
									short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[labelLength - 1]);
									elements[i].bounds.setPosition(position[0], position[1]);
									Toolkit.boardSink.add(elements[i]);
									// The element now belongs to boardSink and is cleared from
									// this array.
									elements[i] = null;
								}

							setHidden(eventId, true);

							if (getSlotMode(eventId) == 1)
								ElementRegistry.elements[0].imageIndex = 19;
						}
					}

					break;

				case 33:
				case 1033:
					updateCursorCode(elements, eventType, frame, slot);
					break;

				case 34:
				{
					int shownCount = 0;

					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].imageIndex == 21)
						{
							++shownCount;

							// The first livesLeft elements with image 21 stay, and any beyond that
							// become 22.
							if (shownCount > livesLeft)
								elements[i].imageIndex = 22;
						}
						else
						{
							if (elements[i].type == 3)
							{
								Rect scoreBounds;
								(scoreBounds = new Rect(elements[i].bounds)).right = scoreBounds.left + getStringWidth(new StringBuffer().append("").append(getTotalScore()).toString(), 8) + 5;
								scoreBounds.clampTo(defaultRect, false);
								scoreBounds.shift(12, 0);
								ElementRegistry.elements[0].bounds = scoreBounds;
								elements[i].bounds.shift(400, 0);
							}
							else if (elements[i].imageIndex == 51)
								if (!fastMode)
								{
									int score = getTotalScore();

									int maxScore = baseLengths[1] + bonusLengths[1] + bonusLimits[1];

									if (score > maxScore)
										score = maxScore;

									if (score < 0)
										score = 0;

									elements[i].moveBy(ResourceCache.images[51].getWidth() * score / maxScore, 0);
									elements[i].bounds.translate(-ResourceCache.images[51].getWidth() * score / maxScore, 0);
								}
								else
								{
									elements[i].moveBy(ResourceCache.images[51].getWidth(), 0);
									elements[i].bounds.translate(-ResourceCache.images[51].getWidth(), 0);
								}
						}
					}

					break;
				}

				case 36:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].imageIndex == 95)
						{
							elements[i].pendingRemoval = true;
							break;
						}

					break;

				case 37:
					if (dragCard == null)
						break;

					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].type == 0 && elements[i].imageIndex == 25)
						{
							Rect labelBounds;
							(labelBounds = new Rect(elements[i].bounds)).right = labelBounds.left + getStringWidth(new StringBuffer().append("").append(attemptsLeft).toString(), 7);
							// The height is one line of font 7 plus 3 units.
							labelBounds.bottom = labelBounds.top + getFontLineHeight(7) + 3;
							labelBounds.alignTo(elements[i].bounds, false);
							labelBounds.shift(-2, 6);
							// ElementRegistry.count must be at least 1, since the last registered
							// element receives these bounds.
							ElementRegistry.elements[ElementRegistry.count - 1].bounds = labelBounds;
							ElementRegistry.elements[ElementRegistry.count - 1].clipBehindOthers((byte)56);
						}
					}

					break;

				case 39:
					if (frame >= 5)
					{
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3)
							{
								ResourceCache.pendingBounds = gameRect;
								ResourceCache.pendingSize = 3;
								ResourceCache.pendingFlag = 0;

								if (frame == 7)
								{
									// For example, frame 5 gives 61 and frame 6 gives 62. Frame 7
									// gives 62 when nextStage is 17 and 63 otherwise. Frame 8
									// gives 64, so one id is skipped after frame 7.
									if (Toolkit.instance.nextStage == 17)
										ResourceCache.pendingImageId = 61 + frame - 5;
									else
										ResourceCache.pendingImageId = 61 + frame - 5 + 1;
								}
								else if (frame > 7)
									ResourceCache.pendingImageId = 61 + frame - 5 + 1;
								else
									ResourceCache.pendingImageId = 61 + frame - 5;

								elements[i].setTextId(ResourceCache.pendingImageId);
								elements[i].alignment = 0;
								elements[i].selected = true;
								cooldown = -1;
								// Only the first type 3 element is updated, but the event is
								// hidden on the same frame regardless.
								break;
							}

						setHidden(eventId, true);
					}

					break;

				case 40:
					if (frame == 5)
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3 && cooldown != -1)
							{
								ResourceCache.pendingBounds = gameRect;
								ResourceCache.pendingSize = 3;
								ResourceCache.pendingFlag = 0;
								ResourceCache.pendingImageId = cooldown;

								if (dialogTitle != null && dialogMessage != null)
								{
									elements[i].replaceFrom = dialogTitle;
									elements[i].replaceTo = dialogMessage;
									dialogTitle = null;
									dialogMessage = null;
								}

								elements[i].setTextId(cooldown);
								elements[i].alignment = 0;
								elements[i].selected = true;
								cooldown = -1;
								ResourceCache.resetPending();
								Flags.ready = true;
								setHidden(40, true);
								break;
							}

					break;

				case 42:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 3)
						{
							ResourceCache.pendingBounds = bonusFont;
							ResourceCache.pendingSize = 3;
							ResourceCache.pendingFlag = 0;
							elements[i].alignment = 2;
						}

			}
		}
		catch (Exception ex)
		{
			// Any exception inside a handler is printed and dropped, so one failing event does not
			// stop the caller.
			ex.printStackTrace();
		}
	}

	// Rebuilds the groups whose bit is set in the mask, keeping the elements that did not change.
	public static final void updateSlots(long mask)
	{
		// The updating flag stays set and every group stays locked for the whole rebuild.
		ElementRegistry.updating = true;

		for (int group = 0; group < boardCount; ++group)
			lockGroup(group);

		for (int group = 0; group < boardCount; ++group)
		{
			// The shift is done in int, so only bits 0 to 31 of the mask are ever tested, and
			// group numbers above 31 wrap onto lower bits.
			if ((mask & 1 << group) != 0L)
			{
				int length = boardCards[group].length;

				int index;
				// This keeps the longest leading run where the old and new elements match. For
				// example, old A B C and new A B D E keep A and B, truncate C, then add D and E.
				for (index = 0; index < length && index < ElementRegistry.counts[group] && sameSprite(ElementRegistry.grid[group][index], boardCards[group][index]); ++index)
				{
					ElementRegistry.grid[group][index].zOrder = boardCards[group][index].zOrder;

					if (boardCards[group][index].clipToGlobal)
						ElementRegistry.grid[group][index].setClipped(true);
					else if (ElementRegistry.grid[group][index].clipToGlobal)
						ElementRegistry.grid[group][index].setClipped(false);
				}

				// Everything from the first mismatch onward is dropped and re-added from
				// boardCards in order.
				boardSink.truncateGroup(index, group);

				for (int rest = index; rest < boardCards[group].length; ++rest)
					boardSink.addToGroup(group, boardCards[group][rest]);
			}
		}

		for (int group = 0; group < boardCount; ++group)
			unlockGroup(group);

		ElementRegistry.updating = false;
	}

	public static final boolean sameSprite(UiElement first, UiElement second)
	{
		if (first == null || second == null)
			return false;
		else if (first.type != second.type)
			return false;
		else if (first.type == 0 && first.imageIndex == second.imageIndex && first.bounds.left == second.bounds.left && first.bounds.top == second.bounds.top)
			return true;
		else
		{
			// Type 0 matches on image and top-left corner. Type 3 matches on top-left corner plus
			// the same text id or equal non-null text. Any other type never matches, so it is
			// always rebuilt.
			return first.type == 3 && first.bounds.left == second.bounds.left && first.bounds.top == second.bounds.top && (first.textId == second.textId || first.text != null && second.text != null && first.text.compareTo(second.text) == 0);
		}
	}

	public static final boolean hasFlag(byte eventId)
	{
		int slot;
		// An event without a slot reports false; otherwise the result is the slot's bit in endY.
		return (slot = findSlot(eventId)) < 0 ? false : (endY & 1 << slot) != 0;
	}

	public static final void resetGroup(int group)
	{
		for (int i = 0; i < ElementRegistry.counts[group]; ++i)
			ElementRegistry.grid[group][i].clipBehindOthers((byte)56);
	}

	public static final void setFrame(int value, int eventId)
	{
		int slot = findSlot(eventId);
		// The event must have a slot, since a negative index throws. The value is cut to a short.
		slotCounters[slot] = (short)value;
	}

	public static final boolean isGroupLocked(int group)
	{
		// Each group owns one bit of lockMask, so only groups 0 to 31 can be locked.
		return (lockMask & 1 << group) != 0;
	}

	public static final void lockGroup(int group)
	{
		lockMask |= 1 << group;
	}

	public static final void unlockGroup(int group)
	{
		lockMask &= ~(1 << group);
	}
}
