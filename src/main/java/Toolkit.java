/*
 * Runs a three-game memory application on a MIDP canvas: a letter-memorize game (states 8 to 15),
 * a card-choice game (16 to 20) and a pairs board (22 to 24), plus the setup, loading, menu,
 * option, dialog, tutorial, game-over and suspend screens around them. enterCurrentState and
 * updateCurrentState dispatch each state's setup and its per-tick update. Updates read key and
 * timer events as bits in slotFlags; tick takes a snapshot of those bits before the registry flush
 * and clears the snapshotted ones afterwards. Animated screen parts live in up to 20 slots, each
 * with a frame counter, frame limit and timer: updateSlots advances them, dispatchEvent adjusts
 * each frame's sprites, and performSlotAction runs when a slot's animation ends. Scores, flags,
 * language and sound persist in a 22-byte record written by saveData and read by loadSaveData.
 */
import com.nokia.mid.sound.Sound;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Toolkit extends BaseCanvas {

	/**
	 * Set by shuffleItems to the number of pairs whose cardIndices and choiceCards entries are
	 * equal. At difficulty 1, buildGrid copies it into cardsToFind, and updateChoiceRecall
	 * subtracts cardsToFind from it to pick the gain tier of a correct pick.
	 */
	public static int singleCount;
	/**
	 * One flag per cardIds entry. In the choice recall game an entry turns true when that card is
	 * picked correctly, and stepSlotSelection skips true entries while browsing. shuffleItems also
	 * uses it as a scratch marker and then reallocates it.
	 */
	public static boolean[] itemUsed;
	/**
	 * Per-cell state of the pairs board, stored in rows of four like cardValues: -1 face down and
	 * untouched, 1 after the card was part of a failed pair, 2 matched. setupBoard fills it with
	 * -1 and finishCardFlip writes 1 or 2.
	 */
	public static int[][] cardStates;
	/**
	 * Chooses the value range setupBoard draws card values from: 0 gives 60..69, 1 gives 80..89, 2
	 * gives 111..120 and any other value 101..110.
	 */
	public static byte cardSet;
	/**
	 * Board index of the second card in the current pair attempt, or -1 while no second card is
	 * chosen.
	 */
	public static int secondPick;
	/**
	 * Input phase of the pairs board: -1 before the board animation has finished, 0 while waiting
	 * for the first card, 1 while waiting for the second. performSlotAction sets 0 when board
	 * slots 28 to 31 end, and finishCardFlip sets 1 once the first card has flipped.
	 */
	public static int pickState;
	/**
	 * Pairs not yet matched. setupBoard starts it at cardTotal / 2, each match lowers it, and at
	 * the end of a board each remaining pair costs a life.
	 */
	public static int pairsLeft;
	/**
	 * Board size choice, 0 or 1. enterPairsStart sets it from score against scoreLimits[0] unless
	 * fastMode is set, updatePairsBoard raises it from 0 to 1, and the mode chooser dialog can set
	 * either value.
	 */
	public static int playMode;
	/**
	 * Drives cardSet on boards after the first at difficulty 1: setupBoard draws it at layout 0,
	 * odd layouts read it to pick set 0 or 1, and even layouts pick set 2 or 3 from it and then
	 * flip it.
	 */
	public static boolean alternateSet;
	/**
	 * Opened by openRecordStore under the name "AMA_MBJ"; record 1 holds the 22-byte save written
	 * by writeSaveData.
	 */
	public static RecordStore recordStore;
	/**
	 * The four saved* scores are the values written to and read from the record. saveStats copies
	 * the live scores into them and loadStats copies them back, so saveData stores current scores
	 * only after saveStats.
	 */
	public static int savedBaseScore;
	public static int savedClearedBlocks;
	public static int savedScore;
	public static int savedHintsUsed;
	public static boolean optionEnabled;

	// builds the item list from the pairs (equal pairs count once) and shuffles it
	public static final void shuffleItems()
	{
		// First pass counts the items: a pair whose two entries are equal gives one item, any
		// other pair gives two. For example, cardIndices {4,7,9} and choiceCards {4,2,9} give 1 +
		// 2 + 1 = 4 items.
		int itemCount = 0;
		singleCount = 0;
		Random random = new Random();
		for (int pair = 0; pair < cardCount; pair++)
		{
			if (cardIndices[pair] == choiceCards[pair])
			{
				itemCount++;
			}
			else
			{
				itemCount += 2;
			}
		}
		cardIds = new int[itemCount];
		cardMatchable = new boolean[itemCount];
		// items and singles hold the list before shuffling; singles marks the items that came from
		// pairs with equal entries, and those marks travel with the items into cardMatchable.
		int[] items = new int[itemCount];
		boolean[] singles = new boolean[itemCount];
		int fill = 0;
		// cardsToFind is cleared here; buildGrid sets it to singleCount after this method returns.
		cardsToFind = 0;
		for (int pair = 0; pair < cardCount; pair++)
		{
			if (cardIndices[pair] == choiceCards[pair])
			{
				singles[fill] = true;
				items[fill++] = cardIndices[pair];
				singleCount++;
			}
			else
			{
				items[fill++] = cardIndices[pair];
				items[fill++] = choiceCards[pair];
			}
		}
		// Here itemUsed only marks source positions already copied during the shuffle.
		itemUsed = new boolean[cardIds.length];
		for (int target = 0; target < cardIds.length; target++)
		{
			int source;
			do
			{
				// Rejection sampling: random source positions are drawn until an unused one comes
				// up, so every source lands in exactly one target. Masking to 16 bits keeps the
				// value non-negative before the modulo.
				source = (random.nextInt() & 0xffff) % cardIds.length;
			} while (itemUsed[source]);
			cardIds[target] = items[source];
			cardMatchable[target] = singles[source];
			itemUsed[source] = true;
		}
		// Reallocated all false so the round starts with no card marked as found; the shuffle's
		// scratch marks are dropped.
		itemUsed = new boolean[cardIds.length];
	}

	/**
	 * Moves the choice game to its next round: roundNumber grows by one and becomes the new
	 * cardCount, so every round shows one card more, and prepareRound deals fresh cards.
	 * updateChoiceRecall calls it after it has picked the between-round dialog.
	 */
	public static final void nextRound()
	{
		roundNumber++;
		if (roundFlawless)
		{
			choiceLivesLeft++;
		}
		// choiceLivesLeft grows only after a flawless round, and it is capped at 3.
		if (choiceLivesLeft > 3)
		{
			choiceLivesLeft = 3;
		}
		// Since cardCount follows roundNumber, startStage's roundNumber of 3 gives three cards in
		// the first round and four in the next.
		cardCount = roundNumber;
		prepareRound();
		roundFlawless = true;
	}

	// deals new cards for the next round of the choice game
	public static final void prepareRound()
	{
		// Difficulty 0 only deals distinct card indices; other difficulties also build choiceCards
		// with some positions replaced.
		if (difficulty == 0)
		{
			generateCardSequence();
		}
		else
		{
			generateChoiceCards();
		}
	}

	// picks the board size and card set, then deals every card value twice onto the board
	public static final void setupBoard()
	{
		// Sets bit 2 of saveFlags, which is saved at byte 20 of the record.
		saveFlags |= 4;
		// Board size: difficulty 0 uses 8 cards in play mode 0 and 12 otherwise. Other
		// difficulties also grow with boardLayout, layouts 0-1 smaller and 2-3 larger: 8 or 12
		// cards in mode 0, 16 or 20 in mode 1. A boardLayout outside 0..3 leaves cardTotal at its
		// previous value.
		if (difficulty == 0)
		{
			if (playMode == 0)
			{
				cardTotal = 8;
			}
			else
			{
				cardTotal = 12;
			}
		}
		else if (playMode == 0)
		{
			switch (boardLayout)
			{
				case 0:
				case 1:
					cardTotal = 8;
					break;
				case 2:
				case 3:
					cardTotal = 12;
					break;
				default:
					break;
			}
		}
		else
		{
			switch (boardLayout)
			{
				case 0:
				case 1:
					cardTotal = 16;
					break;
				case 2:
				case 3:
					cardTotal = 20;
					break;
				default:
					break;
			}
		}
		// The board is held as rows of four, so cardTotal must be a multiple of four; 20 cards
		// give five rows. A linear index i maps to row i / 4 and column i % 4, as in getCardValue.
		cardValues = new int[cardTotal >> 2][];
		cardStates = new int[cardTotal >> 2][];
		cursor = 0;
		for (int row = 0; row < cardTotal >> 2; row++)
		{
			cardValues[row] = new int[4];
			cardStates[row] = new int[4];
		}
		if (difficulty == 0)
		{
			// At difficulty 0 the card set follows boardLayout directly, so layout 2 uses set 2.
			cardSet = (byte) (0 + boardLayout);
		}
		else
		{
			if (boardLayout == 0)
			{
				// Only layout 0 draws alternateSet at random. Trace with true at layout 0: layout
				// 0 uses set 2 and flips to false, layout 1 uses set 1, layout 2 uses set 3 and
				// flips to true, layout 3 uses set 0.
				alternateSet = (Randomizer.next() & 1) != 0;
			}
			if ((boardLayout & 1) != 0)
			{
				cardSet = (byte) (0 + (alternateSet ? 0 : 1));
			}
			else
			{
				cardSet = (byte) (2 + (alternateSet ? 0 : 1));
				alternateSet = !alternateSet;
			}
		}
		// Distinct values are drawn for every pair, and each range holds ten values, so the
		// 20-card board needs all ten values of its range.
		int pairCount = cardTotal >> 1;
		Random random = new Random();
		int[] values = new int[pairCount];
		int picked = 0;
		while (picked < pairCount)
		{
			while (true)
			{
				switch (cardSet)
				{
					case 0:
						values[picked] = 60 + (random.nextInt() & 0xffff) % 10;
						break;
					case 1:
						values[picked] = 80 + (random.nextInt() & 0xffff) % 10;
						break;
					case 2:
						values[picked] = 111 + (random.nextInt() & 0xffff) % 10;
						break;
					default:
						values[picked] = 101 + (random.nextInt() & 0xffff) % 10;
						break;
				}
				// duplicate becomes 1 when the new value matches an earlier one; the inner loop
				// then draws again, so picked only advances on a new value.
				int duplicate = 0;
				for (int earlier = 0; earlier < picked; earlier++)
				{
					if (values[earlier] == values[picked])
					{
						duplicate = 1;
						break;
					}
				}
				if (duplicate == 0)
				{
					picked++;
					break;
				}
			}
		}
		// Each value goes to two random empty cells. A cell counts as empty while its value is 0,
		// which works because every value range starts above 0.
		for (int pair = 0; pair < pairCount; pair++)
		{
			int row;
			int column;
			do
			{
				int slot;
				row = (slot = (random.nextInt() & 0xffff) % cardTotal) / 4;
				column = slot % 4;
			} while (cardValues[row][column] != 0);
			cardValues[row][column] = values[pair];
			int otherRow;
			int otherColumn;
			do
			{
				int slot;
				otherRow = (slot = (random.nextInt() & 0xffff) % cardTotal) / 4;
				otherColumn = slot % 4;
			} while (cardValues[otherRow][otherColumn] != 0);
			cardValues[otherRow][otherColumn] = values[pair];
		}
		// All cells start face down in state -1.
		for (int row = 0; row < cardTotal >> 2; row++)
		{
			for (int column = 0; column < 4; column++)
			{
				cardStates[row][column] = -1;
			}
		}
		// No cards are picked yet, and pickState -1 blocks input until the board slot finishes and
		// performSlotAction sets 0.
		firstPick = -1;
		secondPick = -1;
		pickState = -1;
		pairsLeft = cardTotal >> 1;
		// turnLimit is the number of failed attempts allowed before lives are charged: 4 pairs
		// give 10, 6 give 14, 8 give 17 and 10 give 20. The returns and the final break all end
		// the method.
		switch (pairsLeft)
		{
			case 4:
				turnLimit = 10;
				return;
			case 6:
				turnLimit = 14;
				return;
			case 8:
				turnLimit = 17;
				return;
			case 10:
				turnLimit = 20;
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the board cell for a linear index; index 6 is row 1, column 2. getCardState and
	 * setCardState use the same mapping.
	 */
	public static final int getCardValue(int index)
	{
		return cardValues[index / 4][index % 4];
	}

	public static final int getCardState(int index)
	{
		return cardStates[index / 4][index % 4];
	}

	public static final void setCardState(int index, int state)
	{
		cardStates[index / 4][index % 4] = state;
	}

	// moves the cursor over the board, wrapping around at the edges
	public static final void moveCursor(char direction)
	{
		// Rows are five wide when a slot with id 31 is on the board, else four.
		int rowWidth = 4;
		if (findSlot(31) >= 0)
		{
			rowWidth = 5;
		}
		switch (direction)
		{
			// 'D' moves a whole row toward lower indices and wraps by cardTotal: on a 12-card
			// board four wide, cursor 1 goes to 1 - 4 + 12 = 9.
			case 'D':
				cursor -= rowWidth;
				if (cursor < 0)
				{
					cursor += cardTotal;
				}
				break;
			// Left wraps within the row: from 4, the first cell of row 1 at width 4, cursor
			// becomes 3, (3 + 1) % 4 is 0, so it moves on to 7, the last cell of that row.
			case 'L':
				cursor--;
				if ((cursor + 1) % rowWidth == 0)
				{
					cursor += rowWidth;
					return;
				}
				break;
			// Right wraps within the row: from 7, cursor 8 is a multiple of 4, so it drops back to
			// 4.
			case 'R':
				cursor++;
				if (cursor % rowWidth == 0)
				{
					cursor -= rowWidth;
					return;
				}
				break;
			// 'U' moves toward higher indices and wraps: cursor 10 on 12 cards gives 14, then 2.
			case 'U':
				cursor += rowWidth;
				if (cursor >= cardTotal)
				{
					cursor -= cardTotal;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Restores the image of the cell being left according to its state (face down 53, matched 54,
	 * otherwise 75), moves the cursor, then highlights the new cell with 92 when matched or 73
	 * otherwise. Last, the sprites of slot 33's layer switch image 74 to 79 while the cursor sits
	 * on firstPick and back to 74 otherwise.
	 */
	public static final void moveCursorAndHighlight(char direction)
	{
		if (getCardState(cursor) == -1)
		{
			ElementRegistry.elementAt(cursor).setImage(53);
		}
		else if (getCardState(cursor) == 2)
		{
			ElementRegistry.elementAt(cursor).setImage(54);
		}
		else
		{
			ElementRegistry.elementAt(cursor).setImage(75);
		}
		moveCursor(direction);
		if (getCardState(cursor) == 2)
		{
			ElementRegistry.elementAt(cursor).setImage(92);
		}
		else
		{
			ElementRegistry.elementAt(cursor).setImage(73);
		}
		if (cursor == firstPick)
		{
			int layer = findSlot(33);
			for (int i = 0; i < ElementRegistry.layerCounts[layer]; i++)
			{
				if (ElementRegistry.layers[layer][i].imageIndex == 74)
				{
					ElementRegistry.layers[layer][i].setImage(79);
				}
			}
			return;
		}
		int layer = findSlot(33);
		for (int i = 0; i < ElementRegistry.layerCounts[layer]; i++)
		{
			if (ElementRegistry.layers[layer][i].imageIndex == 79)
			{
				ElementRegistry.layers[layer][i].setImage(74);
			}
		}
	}

	public static final void handleDirection(char direction)
	{
		// Direction keys are ignored while a flip is pending, and handled only in pickState 0 or
		// 1, so nothing moves before the board slot has finished.
		if (selectionPending)
		{
			return;
		}
		switch (pickState)
		{
			case 0:
				moveCursorAndHighlight(direction);
				return;
			case 1:
				moveCursorAndHighlight(direction);
				break;
			default:
				break;
		}
	}

	public static final void selectCard()
	{
		// Matched cards (state 2) and a pending flip ignore the select key.
		if (getCardState(cursor) == 2)
		{
			return;
		}
		if (selectionPending)
		{
			return;
		}
		switch (pickState)
		{
			case 0:
				{
					// First card: the card sprite is hidden and flip slot 33 is moved onto its
					// top-left corner, unfrozen and set to play forward. finishCardFlip runs when
					// that animation ends.
					UiElement sprite = ElementRegistry.elementAt(cursor);
					moveSlot(33, (short) sprite.bounds.left, (short) sprite.bounds.top);
					sprite.setVisible(false);
					setHidden(33, false);
					setReversed(33, false);
					firstPick = cursor;
					selectionPending = true;
					return;
				}
			case 1:
				{
					// Choosing the first card again as the second is ignored.
					if (firstPick == cursor)
					{
						return;
					}
					// Second card: the same steps with flip slot 1033. selectionPending stays set
					// until finishCardFlip settles the flip.
					secondPick = cursor;
					UiElement sprite;
					(sprite = ElementRegistry.elementAt(cursor)).setVisible(false);
					moveSlot(1033, (short) sprite.bounds.left, (short) sprite.bounds.top);
					setHidden(1033, false);
					setReversed(1033, false);
					selectionPending = true;
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Returns the per-frame interval that callers pass to addSlot for countdown slot 25, scaled by
	 * amount (cards, letters or pairs) over 8. Type 'L' depends on difficulty, 'O', 'P' and 'S' on
	 * mode and amount, 'E' uses the shared formula at the end, and any other type gives 2000.
	 * Example: 'P' in mode 0 with 4 pairs gives 4 * 17500 / 8 = 8750.
	 */
	public static final int computeFrameTime(char type, int amount, int mode, int unused1, int unused2)
	{
		switch (type)
		{
			case 'E':
				break;
			case 'L':
				switch (difficulty)
				{
					// At difficulty 0 a label of up to 8 letters gets 250 per letter, so 8 letters
					// give 2000; 9 letters give 9 * 1500 / 8 = 1687 after integer division.
					case 0:
						if (amount < 9)
						{
							return amount * 2000 / 8;
						}
						return amount * 1500 / 8;
					case 1:
						return amount * 2000 / 8;
					case 2:
						if (amount < 9)
						{
							return amount * 1500 / 8;
						}
						return amount * 1200 / 8;
					// A difficulty other than 0 to 2 breaks out of this switch and uses the shared
					// formula below.
					default:
						break;
				}
				break;
			case 'O':
				if (mode == 0)
				{
					if (amount < 7)
					{
						return amount * 15000 / 8;
					}
					return amount * 4500 / 8;
				}
				if (amount < 7)
				{
					return amount * 4500 / 8;
				}
				return amount * 3900 / 8;
			case 'P':
				if (mode == 0)
				{
					if (amount < 16)
					{
						return amount * 17500 / 8;
					}
					return amount * 12000 / 8;
				}
				if (amount < 16)
				{
					return amount * 9000 / 8;
				}
				return amount * 10000 / 8;
			case 'S':
				if (mode == 0)
				{
					if (amount < 7)
					{
						return amount * 12000 / 8;
					}
					return amount * 10500 / 8;
				}
				if (amount < 7)
				{
					return amount * 10500 / 8;
				}
				return amount * 9000 / 8;
			default:
				return 2000;
		}
		// Reached by 'E' and by 'L' with an unhandled difficulty: mode 0 gives amount * 7000 / 8
		// and other modes amount * 6000 / 8, so 4 in mode 0 gives 3500.
		if (mode == 0)
		{
			return amount * 7000 / 8;
		}
		return amount * 6000 / 8;
	}

	public static final int getTotalScore()
	{
		// The sum of the three games' scores: baseScore from the letters game, clearedBlocks from
		// the choice game and score from the pairs board.
		return baseScore + clearedBlocks + score;
	}

	public static final int getMistakeLevel()
	{
		// Cycles through 0, 1 and 2: mistakeCount 1 gives 0, 2 gives 1, 3 gives 2 and 4 gives 0
		// again; zero mistakes give 0. Callers add it to 37 to pick a dialog.
		if (mistakeCount == 0)
		{
			return 0;
		}
		return (mistakeCount - 1) % 3;
	}

	// reads a font definition: glyph count, line height, then per glyph its character and part data
	public static final boolean loadFont(byte[] data, int font, int offset)
	{
		// A font that already has a glyph map is not loaded again, so repeated calls for the same
		// font do nothing.
		if (fontGlyphMaps[font] != null)
		{
			return true;
		}
		int pos = offset;
		// Counts and character codes are two-byte little-endian values read through toChar.
		char glyphCount = toChar(data[pos], data[pos + 1]);
		fontGlyphMaps[font] = new Hashtable<>(glyphCount);
		fontGlyphData[font] = new byte[glyphCount][];
		pos += 2;
		fontHeights[font] = toChar(data[pos], data[pos + 1]);
		// Space width, character spacing and line spacing are fixed defaults here rather than read
		// from the data.
		fontSpaceWidths[font] = 3;
		fontCharSpacings[font] = 1;
		fontLineSpacings[font] = 1;
		pos += 2;
		for (int glyph = 0; glyph < glyphCount; glyph++)
		{
			// Each glyph record: a two-byte character code, then a part count byte, two header
			// bytes (x offset and width) and six bytes per part. length counts the part count byte
			// and everything after it, so 2 parts give 2 * 6 + 3 = 15 bytes.
			char character = toChar(data[pos], data[pos + 1]);
			fontGlyphMaps[font].put(new Character(character), new Integer(glyph));
			pos += 2;
			byte partCount;
			int length = (partCount = data[pos]) * 6 + 3;
			fontGlyphData[font][glyph] = new byte[length];
			System.arraycopy(data, pos, fontGlyphData[font][glyph], 0, length);
			// Walks the parts from the end of the record and passes the first four bytes of each
			// part, which drawChar reads as source position and size, through toUnsigned before
			// storing them back.
			for (int part = 0; part < partCount; part++)
			{
				for (int k = 1; k <= 4; k++)
				{
					fontGlyphData[font][glyph][fontGlyphData[font][glyph].length - part * 6 - 2 - k] = (byte) toUnsigned(fontGlyphData[font][glyph][fontGlyphData[font][glyph].length - part * 6
							- 2 - k]);
				}
			}
			// pos now points at the next glyph's character code.
			pos += length;
		}
		return true;
	}

	private static final int getGlyphIndex(char character, int font)
	{
		// Fonts 0 and 1 look lower-case letters up as upper case, fonts 10 and 11 look upper-case
		// letters up as lower case, and '_' is looked up as a space. A character with no glyph
		// gives -1.
		if ((font == 0 || font == 1) && Character.isLowerCase(character))
		{
			character = Character.toUpperCase(character);
		}
		if ((font == 10 || font == 11) && Character.isUpperCase(character))
		{
			character = Character.toLowerCase(character);
		}
		if (character == '_')
		{
			character = ' ';
		}
		Integer glyph;
		if ((glyph = (Integer) fontGlyphMaps[font].get(new Character(character))) == null)
		{
			return -1;
		}
		return glyph;
	}

	public static final int getCharWidth(char character, int font)
	{
		// A space uses the font's space width; an unknown character counts as 5; any other glyph
		// returns byte 2 of its record, without the character spacing.
		if (character == ' ')
		{
			return fontSpaceWidths[font];
		}
		int glyph;
		if ((glyph = getGlyphIndex(character, font)) == -1)
		{
			return 5;
		}
		return fontGlyphData[font][glyph][2];
	}

	public static final int getStringWidth(String text, int font)
	{
		// Font 2 is measured on upper-cased text, matching drawString, which upper-cases font 2
		// text before drawing.
		if (font == 2)
		{
			text = text.toUpperCase();
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char character;
			if ((character = text.charAt(i)) == ' ')
			{
				width += fontSpaceWidths[font];
			}
			else
			{
				int glyph;
				if ((glyph = getGlyphIndex(character, font)) == -1)
				{
					// Unknown characters add 5, except '|', which adds nothing.
					if (character != '|')
					{
						width += 5;
					}
				}
				else
				{
					// Each glyph adds its width plus the font's character spacing: with spacing 1,
					// two glyphs of width 4 measure 10.
					width += fontGlyphData[font][glyph][2] + fontCharSpacings[font];
				}
			}
		}
		return width;
	}

	public static final int getFontHeight(int font)
	{
		return fontHeights[font];
	}

	// draws one glyph part by part, clipped to the current clip rectangle; returns the advance width
	public static final int drawChar(char character, int x, int y, Graphics graphics, int font)
	{
		// The clip in force on entry is captured so it can be restored after each part narrows it.
		Rect clip;
		(clip = new Rect(0, 0, 0, 0)).left = (short) graphics.getClipX();
		clip.top = (short) graphics.getClipY();
		clip.bottom = (short) (clip.top + graphics.getClipHeight());
		clip.right = (short) (clip.left + graphics.getClipWidth());
		int glyph;
		// A character with no glyph is drawn as a filled box 4 pixels wide and one line high, and
		// advances by 5.
		if ((glyph = getGlyphIndex(character, font)) < 0)
		{
			graphics.setColor(16711680);
			graphics.fillRect(x, y, 4, getFontHeight(font));
			return 5;
		}
		// drawX moves left by the glyph's x offset (byte 1). Fonts 10 and 11 also move left by
		// drawCharIndex, the character's position in the string, so the n-th character shifts n
		// pixels left.
		int drawX = x - fontGlyphData[font][glyph][1];
		if ((font == 10 || font == 11) && character != ' ')
		{
			drawX -= drawCharIndex;
		}
		// part indexes the record so that part + 2 to part + 7 are the current part's six bytes;
		// it starts at 1 and steps by 6.
		int part = 1;
		for (int p = 0; p < fontGlyphData[font][glyph][0]; p++)
		{
			int lineHeight = fontHeights[font];
			int partTop;
			int partHeight;
			// Vertical clipping: a part sits with its bottom at y + its y offset + lineHeight. If
			// it straddles the clip top, its top is clamped to the clip and its height shortened;
			// if it straddles the clip bottom, its height is cut at the clip bottom.
			if (y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5] < clip.top && y + fontGlyphData[font][glyph][part + 7] + lineHeight > clip.top)
			{
				partTop = clip.top;
				partHeight = fontGlyphData[font][glyph][part + 5] - (clip.top - (y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5]));
			}
			else if (y + fontGlyphData[font][glyph][part + 7] + lineHeight > clip.top + clip.height()
					&& y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5] < clip.top + clip.height())
			{
				partTop = y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5];
				partHeight = fontGlyphData[font][glyph][part + 5] - (y + fontGlyphData[font][glyph][part + 7] + lineHeight - (clip.top + clip.height()));
			}
			else
			{
				partTop = y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5];
				partHeight = fontGlyphData[font][glyph][part + 5];
			}
			int partLeft;
			int partWidth;
			// Horizontal clipping follows the same rule against the clip's left and right edges.
			if (drawX + fontGlyphData[font][glyph][part + 6] < clip.left && drawX + fontGlyphData[font][glyph][part + 6] + fontGlyphData[font][glyph][part + 4] > clip.left)
			{
				partLeft = clip.left;
				partWidth = drawX + fontGlyphData[font][glyph][part + 6] + fontGlyphData[font][glyph][part + 4] - clip.left;
			}
			else if (drawX + fontGlyphData[font][glyph][part + 6] + fontGlyphData[font][glyph][part + 4] > clip.right && drawX + fontGlyphData[font][glyph][part + 6] < clip.right)
			{
				partLeft = drawX + fontGlyphData[font][glyph][part + 6];
				partWidth = clip.right - partLeft;
			}
			else
			{
				partLeft = drawX + fontGlyphData[font][glyph][part + 6];
				partWidth = fontGlyphData[font][glyph][part + 4];
			}
			// A part is drawn only when its clamped rectangle lies wholly inside the clip, so
			// parts fully outside are skipped.
			if (clip.left <= partLeft && clip.top <= partTop && clip.left + clip.width() >= partLeft + partWidth && clip.top + clip.height() >= partTop + partHeight)
			{
				// The clip is narrowed to the part so that only this region of the shared font
				// image is drawn. The clip saved on entry is restored right after.
				graphics.setClip(partLeft, partTop, partWidth, partHeight);
				// The whole font image is placed so that the part's source pixel, read unsigned
				// from bytes part + 2 and part + 3, lands on the part's screen position.
				graphics.drawImage(ResourceCache.images[font], drawX + fontGlyphData[font][glyph][part + 6] - (fontGlyphData[font][glyph][part + 2] & 0xff),
						y + lineHeight - fontGlyphData[font][glyph][part + 5] + fontGlyphData[font][glyph][part + 7] - (fontGlyphData[font][glyph][part + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
				graphics.setClip(clip.left, clip.top, clip.width(), clip.height());
			}
			part += 6;
		}
		// The advance is the glyph width plus the character spacing, the same amount
		// getStringWidth adds.
		return fontGlyphData[font][glyph][2] + fontCharSpacings[font];
	}

	public static final void drawString(String text, int x, int y, Graphics graphics, int font)
	{
		if (font == 2)
		{
			text = text.toUpperCase();
		}
		// Without a loaded font image the literal "null" is drawn with the platform font instead
		// of the text.
		if (ResourceCache.images[font] == null)
		{
			graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int offset = 0;
		for (int i = 0; i < text.length(); i++)
		{
			// drawCharIndex is updated only for fonts 10 and 11, the fonts whose glyphs drawChar
			// shifts by it.
			if (font == 10 || font == 11)
			{
				drawCharIndex = i;
			}
			char character;
			if ((character = text.charAt(i)) == '_')
			{
				character = ' ';
			}
			// '_' and space both advance by the font's space width and draw nothing.
			if (character == ' ')
			{
				offset += fontSpaceWidths[font];
			}
			else
			{
				offset += drawChar(character, x + offset, y, graphics, font);
			}
		}
	}

	private static final int toUnsigned(int value)
	{
		// Maps a signed byte value from -128..-1 to 128..255; 0..127 pass through unchanged.
		if (value < 0)
		{
			value += 256;
		}
		return value;
	}

	// combines two bytes, low byte first
	private static final char toChar(int low, int high)
	{
		if (low < 0)
		{
			low += 256;
		}
		if (high < 0)
		{
			high += 256;
		}
		// Bytes 0x34 and 0x12 give 0x1234; a low byte of -1 with a high byte of 0 gives 255.
		return (char) (low + (high << 8));
	}

	public static final void openRecordStore()
	{
		try
		{
			// The second argument creates the store when it does not exist.
			recordStore = RecordStore.openRecordStore("AMA_MBJ", true);
			// An empty store gets a first record with zero scores, language 1 and sound level 1;
			// otherwise the existing record is loaded. Any exception ends the method without a
			// message.
			if (recordStore.getNumRecords() < 1)
			{
				byte[] data = new byte[22];
				resetSaveData();
				currentLanguage = 1;
				savedSoundLevel = 1;
				writeSaveData(data);
				// In a store that has never held a record, the first added record gets id 1, which
				// loadSaveData and saveData use.
				recordStore.addRecord(data, 0, 22);
			}
			else
			{
				loadSaveData();
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static final void resetSaveData()
	{
		// Clears the saved scores and saveFlags only; language and sound are left for the caller
		// to set.
		savedBaseScore = 0;
		savedClearedBlocks = 0;
		savedScore = 0;
		savedHintsUsed = 0;
		saveFlags = 0;
	}

	public static final void loadSaveData()
	{
		try
		{
			// Reads record 1 in the layout written by writeSaveData: four ints at bytes 0, 4, 8
			// and 12, the language at 16, saveFlags at byte 20 and the sound level at byte 21. On
			// failure the earlier values remain.
			byte[] record = recordStore.getRecord(1);
			savedBaseScore = ResourceCache.readIntLE(record, 0);
			savedClearedBlocks = ResourceCache.readIntLE(record, 4);
			savedScore = ResourceCache.readIntLE(record, 8);
			savedHintsUsed = ResourceCache.readIntLE(record, 12);
			currentLanguage = ResourceCache.readIntLE(record, 16);
			saveFlags = record[20];
			savedSoundLevel = record[21];
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static final void saveData()
	{
		try
		{
			// The live sound level is copied in first; the scores come from the saved* fields, so
			// saveStats must run before this for current scores to be stored.
			savedSoundLevel = (byte) soundLevel;
			byte[] data;
			writeSaveData(data = new byte[22]);
			recordStore.setRecord(1, data, 0, 22);
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	// little-endian layout: five ints followed by the flag and setting bytes
	private static final void writeSaveData(byte[] data)
	{
		int pos = 0;
		for (int i = 0; i < 4; i++)
		{
			// Each int is written low byte first: 0x01020304 is stored as 04 03 02 01.
			data[pos++] = (byte) (savedBaseScore >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedClearedBlocks >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedScore >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedHintsUsed >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (currentLanguage >> 8 * i & 0xff);
		}
		// pos is 20 here after five four-byte ints, and 21 for the sound byte.
		data[pos++] = saveFlags;
		data[pos] = savedSoundLevel;
	}

    /**
     * Static table of up to 20 board slots. Each slot has a frame counter, its cards and a timer, plus
     * one bit per slot in modeMaskA, modeMaskB, hiddenMask and reverseMask.
     */


    public static int[] primaryValues;
    public static int[] secondaryValues;
    public static boolean[] stateFlags;
    public static int stateIndex;
    public static boolean stateToggle;
    public static int[][] valueGrid;
    public static int rowOffset;
    /**
     * Which game ended in a game over: 1 letters, 2 choice, 3 pairs. performSlotAction for slot 42
     * and updateGameOver use it to route to dialog state 15, 20 or 30.
     */
    public static byte endReason;
    /**
     * Round counter kept by the letters and choice results. The letters result raises it each
     * round, caps it at 3, takes one back after a missed round and resets it to 0 when a flawless
     * round finds it at 3.
     */
    public int flawlessCount;

    /**
     * Second constructor, run by the no-argument one: sets per-instance defaults, stores the
     * registry and resource cache in statics and makes instance the parent Toolkit, so static code
     * calls back into the object that built this one. It ends by allocating the slot tables.
     */
    public Toolkit(ElementRegistry registry, ResourceCache cache, Toolkit parent) {
        baseState = -1;
        popupConfirmAction = -1;
        popupCancelAction = -1;
        loadProgress = 0;
        loadTotal = 0;
        menuTop = 50;
        progressReset = true;
        cardStack = null;
        inputRefreshPending = false;
        steppedBack = false;
        flawlessCount = 0;
        pickAnimTimer = -1;
        animStep = 0;
        pickAnimating = false;
        pickCorrect = false;
        leftSoftKeyScreen = -1;
        rightSoftKeyScreen = -1;
        leftSoftKeyLabel = -1;
        rightSoftKeyLabel = -1;
        afterIntro = false;
        soundChanged = false;
        bonusReady = false;
        allMatched = false;
        effectTimer = -1;
        effectFrame = -1;
        unlockPending = false;
        clockShakeTimer = -1;
        Toolkit.registry = registry;
        resources = cache;
        instance = parent;
        initArrays();
    }

    /**
     * Resets every slot array. A slotCodes value of -10 marks a free slot.
     */
    public final void initArrays() {
        slotCounters = new short[20];
        slotLimits = new short[20];
        slotHandles = new int[20];
        slotResets = new short[20];
        slotCodes = new byte[20];
        slotX = new short[20];
        slotY = new short[20];
        slotStep = new byte[20];
        reverseMask = 0;
        hiddenMask = 0;
        modeMaskA = 0;
        modeMaskB = 0;
        for (int i = 0; i < 20; i++) {
            slotCodes[i] = -10;
        }

        // boardIds starts all zero here; clearAllSlots later fills it with -10.
        elementGroups = new UiElement[20][];
        boardIds = new int[20];
        groupCount = 0;
    }
    /**
     * Current frame of each slot's animation.
     */
    public static short[] slotCounters;
    /**
     * Frame count of each slot's code, from ResourceCache.getFrameCount; a counter at or past it
     * ends or loops the animation.
     */
    public static short[] slotLimits;
    /**
     * Timer index that advances each slot, or -10 when the slot has no timer.
     */
    public static int[] slotHandles;
    /**
     * Frame a slot loops back to when it runs past its range; -10 means the slot ends there and
     * its performSlotAction runs.
     */
    public static short[] slotResets;
    /**
     * Sprite code of each slot, -10 for a free slot.
     */
    public static byte[] slotCodes;
    /**
     * Last position set by moveSlot; a later move shifts the slot's elements by the difference.
     */
    public static short[] slotX;
    public static short[] slotY;
    /**
     * Frames added or removed per advance; addSlot sets 1 and stepSlotSelection sets 3 when it
     * retires the browser.
     */
    public static byte[] slotStep;
    /**
     * One bit per slot; a set bit makes the slot count down.
     */
    public static int reverseMask;
    /**
     * modeMaskA and modeMaskB together give each slot's mode, as read by getSlotMode.
     */
    public static int modeMaskA;
    public static int modeMaskB;
    /**
     * One bit per slot; a set bit freezes the slot, since updateSlots does not advance it.
     */
    public static int hiddenMask;
    /**
     * Sprites built for each slot's current frame, compared by rebuildGroups against the registry
     * layer of the same index.
     */
    public static UiElement[][] elementGroups;
    /**
     * Key that findSlot searches: the slot's code, or the boardId given to addSlot when that is
     * not negative.
     */
    public static int[] boardIds;
    /**
     * Number of slots added since the last clear. Slots fill from index 0, and updateSlots,
     * clearAllSlots and drawScene only walk indices below it.
     */
    public static int groupCount;

    // kind >= 2000 and kind >= 1000 select the slot mode; the rest is the slot code
    public static final void addSlot(int kind, int frameMs, int boardId) {
        int slot;
        // The free slot is the lowest index with code -10; with all 20 taken the call is ignored.
        for (slot = 0; slot < 20 && slotCodes[slot] != -10; slot++) {
        }
        if (slot >= 20) {
            return;
        }
        byte code;
        // Example: kind 2025 gives code 25 in mode 2, kind 1025 code 25 in mode 1, and kind 25
        // code 25 in mode 0, where only modeMaskA's bit is cleared because mode 0 never reads
        // modeMaskB.
        if (kind >= 1000) {
            if (kind >= 2000) {
                code = (byte) (kind - 2000);
                modeMaskA |= 1 << slot;
                modeMaskB |= 1 << slot;
            } else {
                code = (byte) (kind - 1000);
                modeMaskA |= 1 << slot;
                modeMaskB &= ~(1 << slot);
            }
        } else {
            code = (byte) kind;
            modeMaskA &= ~(1 << slot);
        }
        slotStep[slot] = 1;
        slotCodes[slot] = code;
        // findSlot searches boardIds, not slotCodes. Lookups by code therefore only find this slot
        // when boardId is negative. Otherwise it must be looked up by boardId.
        boardIds[slot] = boardId < 0 ? code : boardId;
        // slotLimits is filled before getStartFrame, and boardIds and the mode bits before that,
        // because getStartFrame finds the slot by code and reads its mode bits and its limit.
        slotLimits[slot] = (short) ResourceCache.getFrameCount(code);
        slotCounters[slot] = getStartFrame(code);
        // -10 makes the slot end at its limit instead of looping.
        slotResets[slot] = -10;
        reverseMask &= ~(1 << slot);
        hiddenMask &= ~(1 << slot);
        // A positive frameMs creates a repeating, unpaused timer with flag 50 + slot index, and
        // updateSlots advances the slot on each tick that flag is set. Zero or less gives no
        // timer, so the slot never advances by itself.
        if (frameMs > 0) {
            slotHandles[slot] = createTimer(frameMs, 50 + slot, true);
            unpauseTimer(slotHandles[slot]);
        } else {
            slotHandles[slot] = -10;
        }
        // groupCount assumes slots fill from index 0 without gaps.
        groupCount++;
        // Frame -10 tells dispatchEvent this is the first build of the group.
        elementGroups[slot] = buildGroup(code, slot, -10);
        for (int index = 0; index < elementGroups[slot].length; index++) {
            registry.addElement(slot, elementGroups[slot][index]);
        }
        // The slot's end action fires at once only when skipFlag is clear, the slot is hidden,
        // and the slot is in mode 0 or 1.
        if (!skipFlag && isSlotHidden(code) && (getSlotMode(code) == 0 || getSlotMode(code) == 1)) {
            performSlotAction(code, slotCounters[slot]);
        }
        // updateSlots does nothing while quitPopupOpen is set. Adding a slot clears it.
        quitPopupOpen = false;
    }

    // 0, 1 or 2, from the slot's bits in modeMaskA and modeMaskB
    public static final short getSlotMode(int id) {
        // Modes: bit clear in modeMaskA is mode 0, bit set in A and clear in B is mode 1, both set
        // is mode 2.
        int slot = findSlot(id);
        if ((modeMaskA & 1 << slot) == 0) {
            return 0;
        }
        if ((modeMaskB & 1 << slot) == 0) {
            return 1;
        }
        return 2;
    }

    /**
     * Switches an existing slot to mode 1 without touching its counter; unknown ids are ignored.
     */
    public static final void setSlotModeOne(int id) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        modeMaskA |= 1 << slot;
        modeMaskB &= ~(1 << slot);
    }

    public static final short getStartFrame(byte code) {
        byte key = code;
        // Start frame for a new slot. Codes 6 to 19 share one rule with 27: in modes 1 and 2 they
        // start at their last frame, in mode 0 at frame 0.
        if (code >= 6 && key <= 19) {
            key = 6;
        }
        switch (key) {
            case 6:
            case 27:
                if (getSlotMode(code) != 0) {
                    return (short) (slotLimits[findSlot(code)] - 1);
                }
                return 0;
            case 22:
                // Code 22 always starts at its last frame, so its first advance ends the range at
                // once unless it counts down.
                return (short) (slotLimits[findSlot(code)] - 1);
            case 25:
                // Code 25 in modes 1 and 2 resumes at instance.timerFrame, the countdown frame
                // saved when the previous phase ended, so the countdown continues from there.
                if (getSlotMode(code) != 0) {
                    return (short) instance.timerFrame;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Unknown ids are ignored. Freezing sets the slot's hiddenMask bit; unfreezing runs
     * onSlotShown first and then clears the bit.
     */
    public static final void setHidden(int id, boolean hidden) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        if (hidden) {
            hiddenMask |= 1 << slot;
            return;
        }
        // onSlotShown runs before the hidden bit is cleared, while the slot is still skipped by
        // updateSlots.
        onSlotShown(id);
        hiddenMask &= ~(1 << slot);
    }

    public static final void setReversed(int id, boolean reversed) {
        int slot;
        // Unknown ids are ignored.
        if ((slot = findSlot(id)) < 0) {
            return;
        }
        if (!reversed) {
            reverseMask &= ~(1 << slot);
            return;
        }
        // A set reverseMask bit makes advanceSlot count backwards, and isSlotForward then returns
        // false.
        reverseMask |= 1 << slot;
    }

    public static final UiElement[] buildGroup(int code, int slotIndex, int frame) {
        UiElement[] sprites;
        // Sprites come from ResourceCache by the slot's boardId and current counter, and
        // dispatchEvent adjusts them for the frame passed in: -10 from addSlot, the new counter
        // from updateSlots.
        dispatchEvent(sprites = ResourceCache.getSprites(boardIds[slotIndex], slotCounters[slotIndex]), boardIds[slotIndex], frame);
        return sprites;
    }

    public static final int findSlot(int id) {
        int index;
        // A linear search of boardIds; with duplicate ids the lowest index wins. A missing id
        // gives -10, not -1, so callers test for a negative result.
        for (index = 0; index < 20 && boardIds[index] != id; index++) {
        }
        if (index == 20) {
            return -10;
        }
        return index;
    }

    public static final int getSlotX(int id) {
        int slot;
        // An unknown id reads as position 0.
        if ((slot = findSlot(id)) < 0) {
            return 0;
        }
        return slotX[slot];
    }

    public static final int getSlotY(int id) {
        int slot;
        if ((slot = findSlot(id)) < 0) {
            return 0;
        }
        return slotY[slot];
    }

    public static final void updateSlots() {
        if (quitPopupOpen) {
            return;
        }
        // mask collects bit i for every slot whose timer fired this tick; rebuildGroups then
        // re-syncs only those groups with the registry.
        long mask = 0;
        // This walks boardIds[0..groupCount), so it assumes slots are filled from index 0 without
        // gaps. Slots without a timer (-10) or with their hiddenMask bit set never advance.
        for (int i = 0; i < groupCount; i++) {
            int slot;
            if ((slot = findSlot(boardIds[i])) >= 0 && (hiddenMask & 1 << slot) == 0) {
                // A slot advances only on ticks where its timer's flag is set, so a 100 ms timer
                // moves it at most once per tick.
                if (slotHandles[slot] != -10 && isSlotFlagged(getTimerFlag(slotHandles[slot]))) {
                    mask |= (1 << i);
                    // advanceSlot returns -10 when the slot has ended and its action ran; the
                    // group is then not rebuilt from the new counter.
                    if (advanceSlot(slot) != -10) {
                        elementGroups[slot] = buildGroup(boardIds[i], slot, slotCounters[slot]);
                    }
                }
            }
        }
        if (mask != 0) {
            rebuildGroups(mask);
        }
    }

    public static final int advanceSlot(int slot) {
        // While the slot's reverseMask bit is set, the counter counts down by slotStep instead of
        // up. addSlot sets the step to 1.
        if ((reverseMask & 1 << slot) == 0) {
            slotCounters[slot] = (short) (slotCounters[slot] + slotStep[slot]);
        } else {
            slotCounters[slot] = (short) (slotCounters[slot] - slotStep[slot]);
        }
        // Per-code extras after the step. Codes 3, 38, 42 and 43 freeze themselves and start a
        // one-shot timer with flag 77, 78, 79 or 80; the matching update method unfreezes the slot
        // when that flag arrives, so each frame is held for its delay.
        switch (boardIds[slot]) {
            case 3:
                if (slotCounters[slot] >= slotLimits[slot]) {
                    break;
                }
                // storyFrameDelays is indexed by the new frame: frame 1 is held for 2500 ms.
                unpauseTimer(createTimer(storyFrameDelays[slotCounters[slot]], 77, false));
                setHidden(3, true);
                break;
            case 38:
                {
                    // Code 38 holds every frame inside its range except frame 0, for 250 ms each.
                    if (slotCounters[slot] >= slotLimits[slot] || slotCounters[slot] == 0) {
                        break;
                    }
                    unpauseTimer(createTimer(250, 78, false));
                    setHidden(38, true);
                    break;
                }
            case 39:
                // Code 39 jumps from frame 8 to 11 when saveFlags bit 0 is set, or when baseState
                // is 22 with bit 1 set, or 16 with bit 2 set. It also moves frame 7 to 8 when the
                // left soft key leads to state 9. The 8 test runs first, so a counter pushed from
                // 7 to 8 is not pushed again in the same call.
                if (slotCounters[slot] == 8 && (instance.baseState == 22 && ((saveFlags & 2) != 0 || (saveFlags & 1) != 0) || instance.baseState == 16 && (saveFlags & 4) != 0 || (saveFlags & 1) != 0)) {
                    slotCounters[slot] += 3;
                }
                if (slotCounters[slot] == 7 && instance.leftSoftKeyScreen == 9) {
                    slotCounters[slot]++;
                }
                break;
            case 42:
                {
                    if (slotCounters[slot] >= slotLimits[slot]) {
                        break;
                    }
                    // Code 42 skips frames by language: languages 0 and 2 skip frame 2, language 1
                    // skips frame 1. Text sprites of the new frame get text 80 + frame - 3, so
                    // frame 4 gives 81, and the frame is held for gameOverFrameDelays[frame].
                    if ((languageIndex == 0 || languageIndex == 2) && slotCounters[slot] == 2) {
                        slotCounters[slot]++;
                    }
                    if (languageIndex == 1 && slotCounters[slot] == 1) {
                        slotCounters[slot]++;
                    }
                    UiElement[] sprites = ResourceCache.getSprites(42, slotCounters[slot]);
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i].type == 3) {
                            ResourceCache.pendingBounds = topRightTextRect;
                            ResourceCache.pendingFont = 3;
                            ResourceCache.pendingAlign = 0;
                            sprites[i].setTextId(80 + (slotCounters[slot] - 3));
                        }
                    }
                    unpauseTimer(createTimer(gameOverFrameDelays[slotCounters[slot]], 79, false));
                    setHidden(42, true);
                    break;
                }
            case 43:
                {
                    if (slotCounters[slot] >= slotLimits[slot]) {
                        break;
                    }
                    // Code 43 skips by language as well: language 0 jumps from 2 to 4, language 1
                    // skips frames 1 and 3, language 2 jumps from 1 to 3. Text sprites get pending
                    // text 73, and the frame is held for finaleFrameDelays[frame].
                    if (languageIndex == 0 && slotCounters[slot] == 2) {
                        slotCounters[slot] += 2;
                    }
                    if (languageIndex == 1 && (slotCounters[slot] == 1 || slotCounters[slot] == 3)) {
                        slotCounters[slot]++;
                    }
                    if (languageIndex == 2 && slotCounters[slot] == 1) {
                        slotCounters[slot] += 2;
                    }
                    UiElement[] sprites = ResourceCache.getSprites(43, slotCounters[slot]);
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i].type == 3) {
                            ResourceCache.pendingBounds = topTextRect;
                            ResourceCache.pendingFont = 3;
                            ResourceCache.pendingAlign = 2;
                            ResourceCache.pendingTextId = 73;
                        }
                    }
                    unpauseTimer(createTimer(finaleFrameDelays[slotCounters[slot]], 80, false));
                    setHidden(43, true);
                    break;
                }
            default:
                break;
        }
        // The range ends when the counter reaches the limit or drops below 0 while counting down.
        // With no reset frame the slot's action runs and -10 is returned; otherwise the counter
        // loops to slotResets.
        if (slotCounters[slot] >= slotLimits[slot] || slotCounters[slot] < 0) {
            if (slotResets[slot] == -10) {
                performSlotAction(boardIds[slot], slotCounters[slot]);
                return -10;
            }
            slotCounters[slot] = slotResets[slot];
        }
        return 0;
    }

    /**
     * Frees every slot and stops the timers of the first groupCount slots. A handle of -10 has no
     * timer.
     */
    public static final void clearAllSlots() {
        for (int i = 0; i < 20; i++) {
            slotCodes[i] = -10;
            boardIds[i] = -10;
        }
        for (int i = 0; i < groupCount; i++) {
            elementGroups[i] = null;
            if (slotHandles[i] >= 0) {
                stopTimer(slotHandles[i]);
            }
        }
        groupCount = 0;
        hiddenMask = 0;
        // Positions go back to 0 so the next moveSlot measures its shift from the origin.
        for (int i = 0; i < slotX.length; i++) {
            slotY[i] = 0;
            slotX[i] = 0;
        }
    }

    /**
     * Assumes groupCount is above 0 and that the last slot sits at index groupCount-1.
     */
    public static final void removeLastSlot() {
        groupCount--;
        // The registry layer with the same index is emptied as well, since layer index and slot
        // index match.
        ElementRegistry.layerCounts[groupCount] = 0;
        slotCodes[groupCount] = -10;
        boardIds[groupCount] = -10;
        elementGroups[groupCount] = null;
        if (slotHandles[groupCount] >= 0) {
            stopTimer(slotHandles[groupCount]);
        }
    }

    public static final void moveSlot(int id, short x, short y) {
        int slot;
        // Groups locked by rebuildGroups ignore moves.
        if (isGroupLocked(slot = findSlot(id))) {
            return;
        }
        // An id not yet on the board stores its position at index groupCount. This lets a position
        // be set before the addSlot that will claim that index.
        if (slot < 0) {
            slot = groupCount;
        } else {
            // The group's elements move by the change from the stored position: stored (0, 0) and
            // target (330, 30) shift every element by (330, 30).
            for (int i = 0; i < elementGroups[slot].length; i++) {
                if (elementGroups[slot][i] != null) {
                    elementGroups[slot][i].moveBy(x - slotX[slot], y - slotY[slot]);
                }
            }
            repaintGroup(slot);
        }
        slotX[slot] = x;
        slotY[slot] = y;
    }

    private static final void onSlotShown(int id) {
        int slot = findSlot(id);
        // Per-id work when a slot is unfrozen. Id 1, the menu strip, hides registry element 0 on
        // menus 0 and 2. Ids 4 and 5 play sound 5 in state 23. Other ids do nothing here.
        switch (id) {
            case 1:
                if (instance.menuIndex == 2) {
                    ElementRegistry.elements[0].setVisible(false);
                } else if (instance.menuIndex == 0) {
                    ElementRegistry.elements[0].setVisible(false);
                }
                // When a forward slot is back at frame 0, selectedItem steps back, wrapping to the
                // last menu entry, and the strip restarts at frame 4.
                if (!isSlotForward(slot) && slotCounters[slot] == 0) {
                    instance.selectedItem--;
                    if (instance.selectedItem == -1) {
                        instance.selectedItem = instance.activeMenu.length - 1;
                    }
                    slotCounters[slot] = 4;
                }
                break;
            case 4:
            case 5:
                if (instance.currentState == 23) {
                    SoundPlayer.play(5, true, 1);
                    return;
                }
                break;
            case 23:
                return;
            case 33:
            case 1033:
                return;
            default:
                break;
        }
    }

    private static final void performSlotAction(int id, short value) {
        int key = id;
        // Runs when a slot's animation ends, or straight from addSlot for a frozen mode 0 or 1
        // slot. Ids 6 to 19 share key 6, and ids whose remainder by 1000 is 35 are keyed as 35.
        // Exceptions are printed and not passed on.
        if (id >= 6 && key <= 19) {
            key = 6;
        }
        if (key % 1000 == 35) {
            key %= 1000;
        }
        try {
            int slot = findSlot(id);
            switch (key) {
                case 1:
                    // The menu strip finished a forward step: selectedItem moves to the next entry
                    // with wrap, and the strip is rewound to frame 0 and frozen. A strip that
                    // finished moving backward is only rewound and frozen; onSlotShown did the
                    // backward step.
                    if (isSlotForward(slot)) {
                        instance.selectedItem++;
                        if (instance.selectedItem == instance.activeMenu.length) {
                            instance.selectedItem = 0;
                        }
                        setHidden(id, true);
                        slotCounters[slot] = 0;
                        // The three menu labels show the entries after, at and before selectedItem,
                        // wrapping around. With 6 entries and selectedItem 5, next is 0 and prev is 4.
                        // Entry 94 is shown with text 93.
                        int next = (instance.selectedItem + 1) % instance.activeMenu.length;
                        int cur = instance.selectedItem;
                        int prev;
                        if (instance.selectedItem == 0) {
                            prev = instance.activeMenu.length - 1;
                        } else {
                            prev = instance.selectedItem - 1;
                        }
                        elementGroups[slot] = buildGroup(id, slot, slotCounters[slot]);
                        elementGroups[slot][ElementRegistry.slotIndex[0][1]].setTextId(instance.activeMenu[next]);
                        elementGroups[slot][ElementRegistry.slotIndex[1][1]].setTextId(instance.activeMenu[cur] - (instance.activeMenu[cur] == 94 ? 1 : 0));
                        elementGroups[slot][ElementRegistry.slotIndex[2][1]].setTextId(instance.activeMenu[prev]);
                        ElementRegistry.elementAt(0).textId = -10;
                        ElementRegistry.elementAt(1).textId = -10;
                        ElementRegistry.elementAt(2).textId = -10;
                        break;
                    }
                    slotCounters[slot] = 0;
                    setHidden(id, true);
                    break;
                case 3:
                    // The splash sequence finished: the main menu opens through the loading state.
                    instance.changeStateViaLoading((byte) 5);
                    break;
                case 4:
                case 5:
                case 40:
                    // Popup slots 4, 5 and 40. In the game menu (7) and the options (26) the popup
                    // rewinds and freezes, and when not paused layers 1 and 41 are shown again.
                    // Any other state moves on to leftSoftKeyScreen.
                    switch (instance.currentState) {
                        case 7:
                        case 26:
                            slotCounters[slot] = 0;
                            if (!paused) {
                                setHidden(id, true);
                                ElementRegistry.showLayer(1);
                                ElementRegistry.showLayer(41);
                                break;
                            }
                            break;
                        default:
                            // Stage 5 is entered through changeStateViaLoading. Every other stage goes through
                            // changeState.
                            if (instance.leftSoftKeyScreen == 5) {
                                instance.changeStateViaLoading(instance.leftSoftKeyScreen);
                                break;
                            }
                            instance.changeState(instance.leftSoftKeyScreen);
                            break;
                    }
                    break;
                case 6:
                    // Letter board finished in mode 0 or 1: its image-14 cells are shown and
                    // tracked, mode 0 also lays letter labels of labelText over registry elements
                    // from index 3, the countdown slot 25 is unfrozen, and a 500 ms timer for flag
                    // 62 starts. The board parks on its last frame, frozen. Mode 2 does nothing
                    // here.
                    if (getSlotMode(id) != 2) {
                        for (int i = 0; i < ElementRegistry.layerCounts[slot]; i++) {
                            UiElement item;
                            if ((item = registry.getElement(slot, i)).type == 0 && item.imageIndex == 14) {
                                item.visible = true;
                                registry.track(slot, i);
                            }
                        }
                        if (getSlotMode(id) == 0) {
                            for (int i = 0; i < labelLength; i++) {
                                UiElement item = builder.createLabel(ElementRegistry.elementAt(i + 3), (byte) ElementRegistry.labelZOrder, labelText.substring(i, i + 1), 2);
                                registry.add(item);
                            }
                        }
                        setHidden(25, false);
                        unpauseTimer(createTimer(500, 62, false));
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                    }
                    break;
                case 25:
                    // The countdown ran out: it freezes, and in mode 0 flag 59 ends the current
                    // phase.
                    setHidden(id, true);
                    if (getSlotMode(id) == 0) {
                        setSlotFlag(59);
                    }
                    break;
                case 27:
                    {
                        // Layout 27 board: labels for all letters but the last go onto the first
                        // registry elements, and the last letter onto the slot's first image-14
                        // sprite. It then unfreezes the countdown and starts the same 500 ms timer
                        // as case 6.
                        int i;
                        for (i = 0; i < labelLength - 1; i++) {
                            UiElement item = builder.createLabel(ElementRegistry.elements[i], (byte) ElementRegistry.labelZOrder, labelText.substring(i, i + 1), 2);
                            registry.add(item);
                        }
                        for (int n = 0; n < ElementRegistry.layerCounts[slot]; n++) {
                            if (ElementRegistry.layers[slot][n].type == 0 && ElementRegistry.layers[slot][n].imageIndex == 14) {
                                UiElement item = builder.createLabel(ElementRegistry.layers[slot][n], (byte) ElementRegistry.labelZOrder, labelText.substring(i, i + 1), 2);
                                registry.add(item);
                                break;
                            }
                        }
                        setHidden(25, false);
                        unpauseTimer(createTimer(500, 62, false));
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                        break;
                    }
                case 28:
                case 29:
                case 30:
                case 31:
                    {
                        // A pairs board slot finished dealing: cells with images 73 and 53 and the
                        // image-21 life icons of slot 34 are tracked, then input opens with
                        // pickState 0, the cursor on cell 0 and no pending flip, and the countdown
                        // starts.
                        for (int i = 0; i < ElementRegistry.layerCounts[slot]; i++) {
                            if (ElementRegistry.layers[slot][i].imageIndex == 73) {
                                registry.track(slot, i);
                            }
                        }
                        for (int i = 0; i < ElementRegistry.layerCounts[slot]; i++) {
                            if (ElementRegistry.layers[slot][i].imageIndex == 53) {
                                registry.track(slot, i);
                            }
                        }
                        int otherSlot = findSlot(34);
                        for (int i = 0; i < ElementRegistry.layerCounts[otherSlot]; i++) {
                            if (ElementRegistry.layers[otherSlot][i].type == 0 && ElementRegistry.layers[otherSlot][i].imageIndex == 21) {
                                registry.track(otherSlot, i);
                            }
                        }
                        pickState = 0;
                        cursor = 0;
                        selectionPending = false;
                        slotCounters[slot] = (short) (slotLimits[slot] - 1);
                        setHidden(id, true);
                        setHidden(25, false);
                        break;
                    }
                case 33:
                case 1033:
                    finishCardFlip(id, key, value, slot);
                    break;
                case 38:
                    // The intro sequence ended: state 4 comes next.
                    instance.changeState((byte) 4);
                    break;
                case 39:
                    // The tutorial ended: pending text data is reset and the state stored in
                    // leftSoftKeyScreen follows.
                    ResourceCache.resetPending();
                    instance.changeState(instance.leftSoftKeyScreen);
                    break;
                case 41:
                    break;
                case 42:
                    // The game-over sequence ended: the result dialog of the game named by
                    // endReason opens with text 72.
                    switch (endReason) {
                        case 1:
                            letterScreenId = 72;
                            instance.changeState((byte) 15);
                            break;
                        case 2:
                            lastScreenId = 72;
                            instance.changeState((byte) 20);
                            break;
                        case 3:
                            dialogTextId = 72;
                            instance.changeState((byte) 30);
                            break;
                        default:
                            break;
                    }
                    break;
                case 43:
                    // The finale ended: state 34 follows.
                    instance.changeState((byte) 34);
                    break;
                default:
                    // Any other slot rewinds to frame 0 and freezes.
                    slotCounters[slot] = 0;
                    setHidden(id, true);
                    break;
            }
            return;
        } catch (Exception error) {
            error.printStackTrace();
            return;
        }
    }

    private static final boolean isSlotForward(int slot) {
        // Slots count up unless their reverse bit is set.
        if ((reverseMask & 1 << slot) == 0) {
            return true;
        }
        return false;
    }
    /**
     * The Toolkit that built the registry; static code calls instance methods through it.
     */
    public static Toolkit instance;


	/**
	 * 0 or 1; openPrompt and updatePrompt use popup slot 4 + animMode, so 1 selects slot 5. Round
	 * results set 1 after a missed round.
	 */
	public static int animMode;

	// Runs the scripted behaviour of an event for the given frame; events 6 to 19 share one handler.
	private static final void dispatchEvent(UiElement[] elements, int eventId, int frame)
	{
		int eventType = eventId >= 6 && eventId <= 19 ? 6 : eventId;
		int slot = findSlot(eventId);

		try
		{
			switch (eventType)
			{
				// Code 0: the first type-1 element is tracked when added, and the slot freezes at
				// once.
				case 0:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 1)
						{
							elements[i].trackOnAdd = true;
							break;
						}

					setHidden(eventId, true);
					break;

				case 1:
					refreshMenuRows(elements, eventId, frame, findSlot(eventId));
					break;

				// Code 2, the scroll dialog: type-1 elements become the scroll bar in
				// scrollBarRect. Images 141, 90 and 91 are tracked, and 90 and 91 start hidden.
				case 2:
					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].type == 1)
						{
							elements[i].bounds.set(scrollBarRect);
							elements[i].style = 1;
							elements[i].trackOnAdd = true;
						}

						if (elements[i].type == 0)
						{
							if (elements[i].imageIndex == 141)
								elements[i].trackOnAdd = true;

							if (elements[i].imageIndex == 90 || elements[i].imageIndex == 91)
							{
								elements[i].trackOnAdd = true;
								elements[i].visible = false;
							}
						}
					}

					break;

				// Code 3: text elements get text 77 at counter 1 and 77 + counter - 2 otherwise,
				// so counter 3 gives 78. The counter is read from slotCounters, not from frame.
				case 3:
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 3)
						{
							ResourceCache.pendingBounds = topTextRect;
							ResourceCache.pendingFont = 3;
							ResourceCache.pendingAlign = 0;
							elements[i].alignment = 2;
							elements[i].setTextId(slotCounters[slot] == 1 ? 77 : 77 + slotCounters[slot] - 2);
						}

					break;

				case 4:
				case 5:
					// Popup slot 4 fills its text at frame 5 and slot 5 at frame 2, only while
					// popupText is pending. Only the first text element gets it: the text is
					// consumed, any replacement strings move onto the element, Flags.ready is
					// raised and the popup slot freezes so the text stays up.
					if (eventType == 5 ? frame == 2 : frame == 5)
					{
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3 && popupText != -1)
							{
								ResourceCache.pendingBounds = eventType == 5 ? topRightTextRect : topTextRect;
								ResourceCache.pendingFont = 3;
								ResourceCache.pendingAlign = 0;
								ResourceCache.pendingTextId = popupText;

								if (textReplaceFrom != null && textReplaceTo != null)
								{
									elements[i].replaceFrom = textReplaceFrom;
									elements[i].replaceTo = textReplaceTo;
									textReplaceFrom = null;
									textReplaceTo = null;
								}

								elements[i].setTextId(popupText);
								elements[i].alignment = 2;
								elements[i].selected = true;
								popupText = -1;
								ResourceCache.resetPending();
								Flags.ready = true;
								setHidden(4 + animMode, true);
								break;
							}
					}

					break;

				// Letter boards on their first build: mode 1 freezes the board and tracks its
				// image-14 cells, marking the first typed cell with image 19; mode 2 tracks every
				// element and freezes. Mode 0 does nothing here.
				case 6:
					if (frame == -10)
						if (getSlotMode(eventId) == 1)
						{
							setHidden(eventId, true);

							for (int i = 0; i < elements.length; ++i)
							{
								if (elements[i].type == 0 && elements[i].imageIndex == 14)
								{
									elements[i].trackOnAdd = true;

									// Only the element whose index equals typingOrder[0] is given
									// image 19.
									if (i == typingOrder[0])
										elements[i].imageIndex = 19;
								}
							}
						}
						else if (getSlotMode(eventId) == 2)
						{
							for (int i = 0; i < elements.length; ++i)
								elements[i].trackOnAdd = true;

							setHidden(eventId, true);
						}

					break;

				case 20:
					updateProgressBar(elements, eventId, frame, slot);
					break;

				case 21:
					// Code 21, the choice slideshow. On the first build, image 158 gets a global
					// clip of zero width, and the card image 26 shows the first card as image 26 +
					// card index, from cardIndices at difficulty 0 or the shuffled cardSlots
					// otherwise.
					if (frame == -10)
					{
						Flags.busy = true;
						Toolkit.instance.shownCardIndex = 0;

						for (int i = 0; i < elements.length; ++i)
						{
							UiElement element;

							if ((element = elements[i]).imageIndex == 158)
							{
								element.clipToGlobal = true;
								UiElement.globalClip = new Rect(element.bounds);
								UiElement.globalClip.setSize(UiElement.globalClip.width(), 0);
							}

							if (element.imageIndex == 26)
							{
								element.clipToGlobal = true;

								if (difficulty == 0)
									element.imageIndex = (short)(26 + cardIndices[0]);
								else
									element.imageIndex = (short)(26 + cardSlots[0]);

								element.fitToImage();
							}
						}
					}
					else
					{
						// On later frames the slot's direction follows browseDirection, with 1
						// counting backward. At counter 12 the slot freezes, and in direction 0 a
						// 1600 ms timer for flag 58 starts, which updateChoiceSlideshow uses to
						// unfreeze the slideshow while nobody browses.
						UiElement.globalClip = cardClip;
						slotStep[slot] = 1;
						int currentSlot = findSlot(eventId);

						if (Toolkit.instance.browseDirection == 0 || Toolkit.instance.browseDirection == 2)
							setReversed(eventId, false);
						else if (Toolkit.instance.browseDirection == 1)
							setReversed(eventId, true);

						if (slotCounters[currentSlot] == 12 && Toolkit.instance.browseDirection == 1)
							setHidden(eventId, true);

						if (slotCounters[currentSlot] == 12 && Toolkit.instance.browseDirection != 1)
						{
							setHidden(eventId, true);

							if (Toolkit.instance.browseDirection == 0)
								unpauseTimer(createTimer(1600, 58, false));
						}

						for (int i = 0; i < elements.length; ++i)
							if (elements[i].imageIndex == 26)
							{
								elements[i].clipToGlobal = true;

								if (difficulty == 0)
									elements[i].imageIndex = (short)(26 + cardIndices[Toolkit.instance.shownCardIndex]);
								else
									elements[i].imageIndex = (short)(26 + cardSlots[Toolkit.instance.shownCardIndex]);

								Flags.busy = false;
								elements[i].fitToImage();

								// The first frame that shows a card records its counter as the
								// loop-back frame used below.
								if (slotResets[currentSlot] == -10)
									slotResets[currentSlot] = slotCounters[currentSlot];
							}
							else
								elements[i].clipToGlobal = false;

						// Forward stepping (browseDirection 0 or 2) wraps when the counter reaches limit
						// minus 1. Backward stepping (browseDirection 1) wraps when the counter falls to
						// the recorded reset value.
						if (Toolkit.instance.browseDirection != 1 && slotCounters[currentSlot] >= slotLimits[currentSlot] - 1 || Toolkit.instance.browseDirection == 1 && slotCounters[currentSlot] <= slotResets[currentSlot])
							switch (Toolkit.instance.browseDirection)
							{
								case 0:
								case 2:
									// The counter goes to one before the reset frame, so the next
									// advance lands on it and shows the next card.
									slotCounters[currentSlot] = (short)(slotResets[currentSlot] - 1);
									Toolkit.instance.shownCardIndex++;

									// With browseDirection 0, running past the last round stays on the
									// last index. For example, with roundNumber 3, shownCardIndex goes 2 to
									// 3 and back to 2. With browseDirection 2 it wraps to 0 instead.
									if (Toolkit.instance.shownCardIndex == roundNumber && Toolkit.instance.browseDirection == 0)
									{
										Toolkit.instance.shownCardIndex--;
										lastScreenId = 51;
										setHidden(eventId, true);
										unpauseTimer(createTimer(300, 59, false));
									}

									Toolkit.instance.shownCardIndex %= roundNumber;
									break;

								// Backward stepping moves to the previous card with wrap and
								// restarts at the last frame.
								case 1:
									Toolkit.instance.shownCardIndex--;

									if (Toolkit.instance.shownCardIndex < 0)
										Toolkit.instance.shownCardIndex = roundNumber - 1;

									slotCounters[currentSlot] = (short)(slotLimits[currentSlot] - 1);
							}
					}

					break;

				case 22:
					stepSlotSelection(elements, eventId, frame, slot);
					break;

				case 23:
					// Code 23, the choice HUD, on its first build: only the first choiceLivesLeft
					// elements with image 22 switch to image 21.
					if (frame == -10)
					{
						int litCount = 0;

						for (int i = 0; i < elements.length; ++i)
						{
							if (elements[i].imageIndex == 22)
							{
								++litCount;

								// Only the first choiceLivesLeft elements with image 22 switch to 21.
								if (litCount <= choiceLivesLeft)
									elements[i].imageIndex = 21;
							}
							else if (elements[i].imageIndex == 51)
								if (!fastMode)
								{
									// The score bar (image 51) moves right and narrows by the
									// score's share of the maximum, the sum of the three last
									// limits, 210000. With an image 60 wide and a score of 105000
									// it moves 30 right and loses 30 of width. fastMode uses the
									// full width.
									int score = getTotalScore();

									int maxScore = clearedBlocksLimits[1] + scoreLimits[1] + baseScoreLimits[1];

									if (score > maxScore)
										score = maxScore;

									if (score < 0)
										score = 0;

									elements[i].moveBy(ResourceCache.images[51].getWidth() * score / maxScore, 0);
									elements[i].bounds.resizeBy(-ResourceCache.images[51].getWidth() * score / maxScore, 0);
								}
								else
								{
									elements[i].moveBy(ResourceCache.images[51].getWidth(), 0);
									elements[i].bounds.resizeBy(-ResourceCache.images[51].getWidth(), 0);
								}

							if (elements[i].type == 3)
							{
								// The text element's bounds are sized to the total score in font 8
								// plus 5, centred on the screen, shifted 12 right and given to
								// registry element 0; the element itself moves 400 right, off the
								// 128-wide screen.
								Rect scoreBounds;
								(scoreBounds = new Rect(elements[i].bounds)).right = scoreBounds.left + getStringWidth(new StringBuffer().append("").append(getTotalScore()).toString(), 8) + 5;
								scoreBounds.centerHorizontally(defaultRect);
								scoreBounds.offset(12, 0);
								ElementRegistry.elements[0].bounds = scoreBounds;
								elements[i].bounds.offset(400, 0);
							}
						}
					}

					break;

				case 25:
					// Code 25, the countdown. In modes 1 and 2 it freezes two frames before its
					// end, so flag 59 is not raised there.
					if (getSlotMode(eventId) != 0)
					{
						if (frame == ResourceCache.getFrameCount(eventId) - 2)
							setHidden(eventId, true);
					}
					else if (frame == -10)
					{
						// Mode 0, first build: the countdown freezes and a repeating 100 ms shake
						// timer for flag 67 is created, paused. Frame 5 unpauses it and frame 7
						// restarts it at 40 ms.
						setHidden(eventId, true);
						Toolkit.instance.clockShakeTimer = createTimer(100, 67, true);
						// clockShakePhase stays -1 unless changed before the last frame. That value picks
						// between hiding the event and spawning the monster.
						Toolkit.instance.clockShakePhase = -1;
					}
					else if (frame == 5)
					{
						unpauseTimer(Toolkit.instance.clockShakeTimer);
					}
					else if (frame == 7)
					{
						setTimer(Toolkit.instance.clockShakeTimer, 40, 67, 40);
						unpauseTimer(Toolkit.instance.clockShakeTimer);
					}
					else if (frame == ResourceCache.getFrameCount(eventType) - 1)
					{
						// At the last frame the shake timer stops. If shaking ran, a running
						// effect replaces element 0 and a 400 ms timer raises flag 59; otherwise
						// the slot freezes and flag 59 is set at once.
						stopTimer(Toolkit.instance.clockShakeTimer);
						Toolkit.instance.clockShakeTimer = -1;

						if (Toolkit.instance.clockShakePhase != -1)
						{
							Monster monster;
							(monster = new Monster(new Rect(elements[0].bounds))).bounds.inflate(5, 5);
							monster.idle = false;
							monster.running = true;
							elements[0] = monster;
							unpauseTimer(createTimer(400, 59, false));
						}
						else
						{
							setHidden(eventId, true);
							setSlotFlag(59);
						}
					}

					break;

				case 27:
					// Code 27 on its first build: a cell image 14 is added for every letter but
					// the last, at the position of part cursorPositions[i] in frame 0 of sprite
					// 26.
					if (frame == -10)
					{
						for (int i = 0; i < labelLength - 1; ++i)
						{
							short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[i]);
							Toolkit.registry.add(builder.createImageItem(position[0], position[1], (short)14, (byte)0));
						}

						// In modes 1 and 2 the slot's own image-14 element moves to the last
						// letter's position and is handed to the registry; mode 1 then marks
						// registry element 0 with image 19.
						if (getSlotMode(eventId) > 0)
						{
							for (int i = 0; i < elements.length; ++i)
								if (elements[i].imageIndex == 14)
								{
									short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[labelLength - 1]);
									elements[i].bounds.moveTo(position[0], position[1]);
									Toolkit.registry.add(elements[i]);
									// The element now belongs to the registry and is cleared from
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
					showCardValue(elements, eventType, frame, slot);
					break;

				case 34:
				{
					int shownCount = 0;

					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].imageIndex == 21)
						{
							++shownCount;

							if (shownCount > livesLeft)
								elements[i].imageIndex = 22;
						}
						else
						{
							if (elements[i].type == 3)
							{
								Rect scoreBounds;
								(scoreBounds = new Rect(elements[i].bounds)).right = scoreBounds.left + getStringWidth(new StringBuffer().append("").append(getTotalScore()).toString(), 8) + 5;
								scoreBounds.centerHorizontally(defaultRect);
								scoreBounds.offset(12, 0);
								ElementRegistry.elements[0].bounds = scoreBounds;
								elements[i].bounds.offset(400, 0);
							}
							else if (elements[i].imageIndex == 51)
								if (!fastMode)
								{
									int score = getTotalScore();

									int maxScore = clearedBlocksLimits[1] + scoreLimits[1] + baseScoreLimits[1];

									if (score > maxScore)
										score = maxScore;

									if (score < 0)
										score = 0;

									elements[i].moveBy(ResourceCache.images[51].getWidth() * score / maxScore, 0);
									elements[i].bounds.resizeBy(-ResourceCache.images[51].getWidth() * score / maxScore, 0);
								}
								else
								{
									elements[i].moveBy(ResourceCache.images[51].getWidth(), 0);
									elements[i].bounds.resizeBy(-ResourceCache.images[51].getWidth(), 0);
								}
						}
					}

					break;
				}

				case 36:
					// Code 36, the loading bar: its first image-95 element is tracked.
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].imageIndex == 95)
						{
							elements[i].trackOnAdd = true;
							break;
						}

					break;

				case 37:
					// Code 37: the label bounds are sized to targetLabel's text in font 7, centred
					// over the image-25 element, nudged by (-2, 6) and given to the last registry
					// element.
					if (targetLabel == null)
						break;

					for (int i = 0; i < elements.length; ++i)
					{
						if (elements[i].type == 0 && elements[i].imageIndex == 25)
						{
							Rect labelBounds;
							(labelBounds = new Rect(elements[i].bounds)).right = labelBounds.left + getStringWidth(targetLabel.targetText.toString(), 7);
							labelBounds.bottom = labelBounds.top + getFontHeight(7) + 3;
							labelBounds.centerHorizontally(elements[i].bounds);
							labelBounds.offset(-2, 6);
							// ElementRegistry.elementCount must be at least 1, since the last registered
							// element receives these bounds.
							ElementRegistry.elements[ElementRegistry.elementCount - 1].bounds = labelBounds;
							ElementRegistry.elements[ElementRegistry.elementCount - 1].invalidate((byte)56);
						}
					}

					break;

				case 39:
					// Code 39, the tutorial: from frame 5 on, the first text element gets the page
					// text and the slot freezes on every frame until the player presses confirm.
					if (frame >= 5)
					{
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3)
							{
								ResourceCache.pendingBounds = gameRect;
								ResourceCache.pendingFont = 3;
								ResourceCache.pendingAlign = 0;

								if (frame == 7)
								{
									// For example, frame 5 gives 61 and frame 6 gives 62. Frame 7
									// gives 62 when leftSoftKeyScreen is 17 and 63 otherwise. Frame 8
									// gives 64, so one id is skipped after frame 7.
									if (Toolkit.instance.leftSoftKeyScreen == 17)
										ResourceCache.pendingTextId = 61 + frame - 5;
									else
										ResourceCache.pendingTextId = 61 + frame - 5 + 1;
								}
								else if (frame > 7)
									ResourceCache.pendingTextId = 61 + frame - 5 + 1;
								else
									ResourceCache.pendingTextId = 61 + frame - 5;

								elements[i].setTextId(ResourceCache.pendingTextId);
								elements[i].alignment = 0;
								elements[i].selected = true;
								popupText = -1;
								break;
							}

						setHidden(eventId, true);
					}

					break;

				case 40:
					// Code 40, the first prompt after an intro: at frame 5 the pending popup text
					// fills the first text element inside gameRect, left-aligned, and slot 40
					// freezes.
					if (frame == 5)
						for (int i = 0; i < elements.length; ++i)
							if (elements[i].type == 3 && popupText != -1)
							{
								ResourceCache.pendingBounds = gameRect;
								ResourceCache.pendingFont = 3;
								ResourceCache.pendingAlign = 0;
								ResourceCache.pendingTextId = popupText;

								if (textReplaceFrom != null && textReplaceTo != null)
								{
									elements[i].replaceFrom = textReplaceFrom;
									elements[i].replaceTo = textReplaceTo;
									textReplaceFrom = null;
									textReplaceTo = null;
								}

								elements[i].setTextId(popupText);
								elements[i].alignment = 0;
								elements[i].selected = true;
								popupText = -1;
								ResourceCache.resetPending();
								Flags.ready = true;
								setHidden(40, true);
								break;
							}

					break;

				case 42:
					// Code 42: text elements are laid out in topRightTextRect with font 3;
					// advanceSlot sets their text.
					for (int i = 0; i < elements.length; ++i)
						if (elements[i].type == 3)
						{
							ResourceCache.pendingBounds = topRightTextRect;
							ResourceCache.pendingFont = 3;
							ResourceCache.pendingAlign = 0;
							elements[i].alignment = 2;
						}

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Rebuilds the groups whose bit is set in the mask, keeping the elements that did not change.
	public static final void rebuildGroups(long mask)
	{
		// ElementRegistry.updating is raised during the rebuild, and every group is locked so
		// moveSlot calls made meanwhile do nothing.
		ElementRegistry.updating = true;

		for (int group = 0; group < groupCount; ++group)
			lockGroup(group);

		for (int group = 0; group < groupCount; ++group)
		{
			if ((mask & 1 << group) != 0L)
			{
				int length = elementGroups[group].length;

				int index;
				// The matching prefix is kept: registry elements equal to the new sprites are
				// reused and only take over zOrder and the global-clip setting.
				for (index = 0; index < length && index < ElementRegistry.layerCounts[group] && sameSprite(ElementRegistry.layers[group][index], elementGroups[group][index]); ++index)
				{
					ElementRegistry.layers[group][index].zOrder = elementGroups[group][index].zOrder;

					if (elementGroups[group][index].clipToGlobal)
						ElementRegistry.layers[group][index].setClipped(true);
					else if (ElementRegistry.layers[group][index].clipToGlobal)
						ElementRegistry.layers[group][index].setClipped(false);
				}

				// Everything from the first mismatch onward is dropped and re-added from
				// elementGroups in order.
				registry.truncateGroup(index, group);

				for (int rest = index; rest < elementGroups[group].length; ++rest)
					registry.addElement(group, elementGroups[group][rest]);
			}
		}

		for (int group = 0; group < groupCount; ++group)
			unlockGroup(group);

		ElementRegistry.updating = false;
	}

	public static final boolean sameSprite(UiElement first, UiElement second)
	{
		// Images (type 0) match on image index and top-left corner; texts (type 3) match on
		// top-left corner and the same text id or equal strings. Nulls and other types never
		// match, so they are always re-added.
		if (first == null || second == null)
			return false;
		else if (first.type != second.type)
			return false;
		else if (first.type == 0 && first.imageIndex == second.imageIndex && first.bounds.left == second.bounds.left && first.bounds.top == second.bounds.top)
			return true;
		else
		{
			return first.type == 3 && first.bounds.left == second.bounds.left && first.bounds.top == second.bounds.top && (first.textId == second.textId || first.text != null && second.text != null && first.text.compareTo(second.text) == 0);
		}
	}

	public static final boolean isSlotHidden(byte id)
	{
		int slot;
		// An event without a slot reports false; otherwise the result is the slot's bit in hiddenMask.
		return (slot = findSlot(id)) < 0 ? false : (hiddenMask & 1 << slot) != 0;
	}

	public static final void repaintGroup(int group)
	{
		// Invalidates every registry element of the group's layer with the same argument 56 used
		// elsewhere.
		for (int i = 0; i < ElementRegistry.layerCounts[group]; ++i)
			ElementRegistry.layers[group][i].invalidate((byte)56);
	}

	public static final void setFrame(int value, int eventId)
	{
		// The id must name an existing slot, since findSlot's -10 would be used as an array index.
		int slot = findSlot(eventId);
		slotCounters[slot] = (short)value;
	}

	public static final boolean isGroupLocked(int group)
	{
		// One lockMask bit per group; moveSlot ignores locked groups.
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



    /**
     * Rewrites the three menu rows of a slot. Code -10 rebuilds them from the stored menu choice.
     * Other codes copy rows from elementGroups[index]; a hidden slot with code 3 shows the entries
     * around selectedItem instead.
     */
    public static final void refreshMenuRows(UiElement[] elements, int eventId, int frame, int slot) {
        if (frame == -10) {
            // Restores the choice remembered for this menu depth and forgets the choices of deeper
            // menus, so returning to a menu highlights the entry last picked there. At menuIndex
            // 2, menuChoices[3] is cleared.
            instance.selectedItem = instance.menuChoices[instance.menuIndex];
            for (int k = instance.menuIndex + 1; k < instance.menuChoices.length; k++) {
                instance.menuChoices[k] = 0;
            }
            // Rows are filled walking backwards from selectedItem+1, wrapping at both ends. With 5
            // entries and selectedItem 4, the rows use entries 0, 4, 3.
            int next = instance.selectedItem + 1;
            for (int n = 0; n < elements.length; n++) {
                if (elements[n].type == 3) {
                    elements[n].trackOnAdd = true;
                    if (next >= instance.activeMenu.length) {
                        next = 0;
                    }
                    if (next < 0) {
                        next = instance.activeMenu.length - 1;
                    }
                    // Only the row holding selectedItem gets font 11; every other row gets font 10.
                    elements[n].fontId = (next != instance.selectedItem) ? 10 : 11;
                    // Entry 94 on the selected row shows text 93.
                    if (instance.activeMenu[next] == 94 && next == instance.selectedItem) {
                        elements[n].setTextId(instance.activeMenu[next] - 1);
                    }
                    else {
                        elements[n].setTextId(instance.activeMenu[next]);
                    }
                    --next;
                }
            }
            setHidden(eventId, true);
        }
        else if (isSlotForward(slot)) {
            // Forward steps copy the three row texts from the previous group; frame 0 also gives
            // the centre row font 11.
            if (frame == 0) {
                elements[ElementRegistry.slotIndex[0][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[0][1]].textId);
                elements[ElementRegistry.slotIndex[1][1]].fontId = 11;
                elements[ElementRegistry.slotIndex[1][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId);
                elements[ElementRegistry.slotIndex[2][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[2][1]].textId);
            }
            else {
                elements[ElementRegistry.slotIndex[0][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[0][1]].textId);
                // Later forward frames turn a centre text of 93 back into 94.
                elements[ElementRegistry.slotIndex[1][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId + ((elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId == 93) ? 1 : 0));
                elements[ElementRegistry.slotIndex[2][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[2][1]].textId);
            }
        }
        else {
            switch (frame) {
                case 0: {
                    // Backward frame 0 gives the centre row font 11 and shows 93 where the old
                    // centre text was 94.
                    elements[ElementRegistry.slotIndex[0][1]].fontId = 10;
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[0][1]].textId);
                    elements[ElementRegistry.slotIndex[1][1]].fontId = 11;
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId - ((elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId == 94) ? 1 : 0));
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[2][1]].textId);
                    ElementRegistry.elementAt(0).textId = -10;
                    ElementRegistry.elementAt(1).textId = -10;
                    ElementRegistry.elementAt(2).textId = -10;
                    break;
                }
                case 3: {
                    // Three rows centred on selectedItem, with wrap. With 5 entries and selectedItem 0
                    // they show entries 1, 0, 4.
                    int next = (instance.selectedItem + 1) % instance.activeMenu.length;
                    int current = instance.selectedItem;
                    int prev = (instance.selectedItem == 0) ? (instance.activeMenu.length - 1) : (instance.selectedItem - 1);
                    elements[ElementRegistry.slotIndex[0][1]].fontId = 11;
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(instance.activeMenu[next]);
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(instance.activeMenu[current]);
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(instance.activeMenu[prev]);
                    ElementRegistry.elementAt(0).textId = -10;
                    ElementRegistry.elementAt(1).textId = -10;
                    ElementRegistry.elementAt(2).textId = -10;
                    break;
                }
                default: {
                    elements[ElementRegistry.slotIndex[0][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[0][1]].textId);
                    elements[ElementRegistry.slotIndex[1][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[1][1]].textId);
                    elements[ElementRegistry.slotIndex[2][1]].setTextId(elementGroups[slot][ElementRegistry.slotIndex[2][1]].textId);
                    break;
                }
            }
        }
    }

    /**
     * Steps the card image shown in a slot. Code -10 resets to the first card. Other codes compare
     * the slot counter with its range, and on a wrap move shownCardIndex to the next card whose itemUsed
     * entry is false.
     */
    public static final void stepSlotSelection(UiElement[] elements, int eventId, int frame, int slot) {
        if (frame == -10) {
            // The loop-back frame is the last frame, so backward browsing wraps to it.
            slotResets[slot] = (short)(slotLimits[slot] - 1);
            instance.shownCardIndex = 0;
            for (int k = 0; k < elements.length; ++k) {
                if (elements[k].imageIndex == 25) {
                    // The Rect becomes sprite 1's bounds.
                    final Rect rect = new Rect(elements[k].bounds);
                    // Starts right of the slot, shifted by the width of cardsToFind drawn in
                    // font 7.
                    rect.left = rect.right + getStringWidth(new StringBuffer().append("").append(Toolkit.cardsToFind).toString(), 7);
                    rect.bottom = rect.top + getFontHeight(7) + 2;
                    rect.centerHorizontally(elements[k].bounds);
                    ElementRegistry.elements[1].bounds = rect;
                }
                else if (elements[k].imageIndex == 26) {
                    elements[k].clipToGlobal = true;
                    // The first build shows the first grid card as image 26 + cardIds[0].
                    elements[k].imageIndex = (short)(cardIds[0] + 26);
                    elements[k].fitToImage();
                }
            }
        }
        else {
            slotStep[slot] = 1;
            // browseDirection 0 and 2 make the slot inactive and 1 makes it active; any other value
            // leaves it as it was.
            if (instance.browseDirection == 0 || instance.browseDirection == 2) {
                setReversed(eventId, false);
            }
            else if (instance.browseDirection == 1) {
                setReversed(eventId, true);
            }
            // At counter 8 the slot is retired: it gets state 3 and slot 25 is shown. The last
            // element of type 0 with image 26 becomes pickedCard.
            if (slotCounters[slot] == 8) {
                setHidden(eventId, true);
                slotStep[slot] = 3;
                setHidden(25, false);
                for (int k = 0; k < elements.length; ++k) {
                    if (elements[k].type == 0 && elements[k].imageIndex == 26) {
                        instance.pickedCard = elements[k];
                    }
                }
            }
            // The middle of the range: forward stepping is not at limit - 1 and backward stepping
            // is not at 0, so the card image and the remaining count are only redrawn.
            if ((instance.browseDirection == 1 || slotCounters[slot] != slotLimits[slot] - 1) && (instance.browseDirection != 1 || slotCounters[slot] != 0)) {
                for (int k = 0; k < elements.length; ++k) {
                    if (elements[k].imageIndex == 26) {
                        elements[k].clipToGlobal = true;
                        elements[k].imageIndex = (short)(cardIds[instance.shownCardIndex] + 26);
                        elements[k].fitToImage();
                    }
                    else if (elements[k].type == 3) {
                        elements[k].fontId = 7;
                        elements[k].setText(new StringBuffer().append("").append(Toolkit.cardsToFind).toString());
                    }
                }
            }
            else {
                // Reached the end of the range: wrap around to the next selectable card
                UiElement.globalClip = new Rect(Toolkit.cardClip);
                switch (instance.browseDirection) {
                    case 0:
                    case 2: {
                        slotCounters[slot] = 0;
                        // Steps backwards through cardIds, skipping held entries. At least one
                        // itemUsed entry must be false or this loop does not end.
                        do {
                            --instance.shownCardIndex;
                            if (instance.shownCardIndex < 0) {
                                instance.shownCardIndex = Toolkit.cardIds.length - 1;
                            }
                        } while (Toolkit.itemUsed[instance.shownCardIndex]);
                        break;
                    }
                    case 1: {
                        // Direction 1 restarts at the loop-back frame and moves shownCardIndex up
                        // with wrap, skipping cards already found; as above, at least one must be
                        // left.
                        slotCounters[slot] = slotResets[slot];
                        do {
                            ++instance.shownCardIndex;
                            if (instance.shownCardIndex > Toolkit.cardIds.length - 1) {
                                instance.shownCardIndex = 0;
                            }
                        } while (Toolkit.itemUsed[instance.shownCardIndex]);
                        break;
                    }
                }
                for (int k = 0; k < elements.length; ++k) {
                    if (elements[k].imageIndex == 26) {
                        elements[k].clipToGlobal = true;
                        elements[k].imageIndex = (short)(cardIds[instance.shownCardIndex] + 26);
                        elements[k].fitToImage();
                    }
                    else {
                        elements[k].clipToGlobal = false;
                        if (elements[k].type == 3) {
                            elements[k].fontId = 7;
                            elements[k].setText(new StringBuffer().append("").append(Toolkit.cardsToFind).toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a timed slot. While the slot is visible, the counter is forced to its last value
     * and the tap is answered at once. Once it is hidden, code 1033 scores or penalises the pair
     * firstPick/secondPick, and the slot is then parked.
     */
    public static final void finishCardFlip(int id, int code, int frame, int slot) {
        if (isSlotForward(slot)) {
            slotCounters[slot] = (short)(slotLimits[slot] - 1);
            if (code == 1033) {
                // A one-second timer for flag 64 starts; updatePairsBoard answers it by playing
                // both flip slots in reverse, and this method settles the pair when they end.
                unpauseTimer(createTimer(1000, 64, false));
                // A match starts the 100 ms effect timer for flag 45 that updatePairsBoard's
                // bonusReady branch uses.
                if (getCardValue(firstPick) == getCardValue(secondPick)) {
                    instance.bonusReady = true;
                    instance.effectTimer = createTimer(100, 45, true);
                    unpauseTimer(instance.effectTimer);
                    instance.effectFrame = 0;
                }
                else {
                    if (soundLevel > 0) {
                        // Other playback is stopped unless a sound is playing and
                        // SoundPlayer.currentTrack is 1, 2 or 6.
                        if (SoundPlayer.player == null || SoundPlayer.player.getState() != Sound.SOUND_PLAYING || (SoundPlayer.currentTrack != 2 && SoundPlayer.currentTrack != 1 && SoundPlayer.currentTrack != 6)) {
                            SoundPlayer.stopAll();
                        }
                        SoundPlayer.play(13, true, 1);
                    }
                    // A mismatch plays sound 13 and adds every sprite of both flip layers to the
                    // shaking units that stepUnits moves.
                    int slotA = findSlot(33);
                    int slotB = findSlot(1033);
                    for (int k = 0; k < ElementRegistry.layers[slotA].length; ++k) {
                        instance.addUnit(ElementRegistry.layers[slotA][k]);
                        instance.addUnit(ElementRegistry.layers[slotB][k]);
                    }
                }
            }
            else {
                // The first card has flipped: sound 15 plays and input waits for the second card.
                if (soundLevel > 0) {
                    if (SoundPlayer.player == null || SoundPlayer.player.getState() != Sound.SOUND_PLAYING || (SoundPlayer.currentTrack != 2 && SoundPlayer.currentTrack != 1 && SoundPlayer.currentTrack != 6)) {
                        SoundPlayer.stopAll();
                    }
                    SoundPlayer.play(15, true, 1);
                }
                pickState = 1;
                selectionPending = false;
            }
        }
        else {
            if (code == 1033) {
                // The reverse flip of slot 1033 has ended, so the pair is settled: matched cards
                // become image 54, or 92 when the cursor is on the second card.
                if (getCardValue(firstPick) == getCardValue(secondPick)) {
                    ElementRegistry.elementAt(firstPick).setImage(54);
                    if (cursor == secondPick) {
                        ElementRegistry.elementAt(secondPick).setImage(92);
                    }
                    else {
                        ElementRegistry.elementAt(secondPick).setImage(54);
                    }
                    setCardState(firstPick, 2);
                    setCardState(secondPick, 2);
                    // The index is half of cardTotal minus pairsLeft. With 16 cards and pairsLeft 6 this
                    // adds pointTable[2]. pointTable must cover every index reached before pairsLeft
                    // hits 0.
                    score += pointTable[(Toolkit.cardTotal >> 1) - pairsLeft];
                    ElementRegistry.elements[0].charStep = 0;
                    ElementRegistry.elements[0].setValue(getTotalScore());
                    // pairsLeft drops by one per match; at 0 the board counts as complete.
                    --pairsLeft;
                    if (pairsLeft == 0) {
                        instance.allMatched = true;
                        instance.effectTimer = createTimer(100, 45, true);
                        unpauseTimer(instance.effectTimer);
                        instance.effectFrame = 0;
                    }
                }
                else {
                    // A mismatch shows image 75, lowers turnLimit and shows it on targetLabel,
                    // clamped at 0.
                    ElementRegistry.elementAt(firstPick).setImage(75);
                    Toolkit.targetLabel.charStep = 0;
                    Toolkit.targetLabel.setValue((--turnLimit < 0) ? 0 : turnLimit);
                    if (turnLimit < 0) {
                        // Once attempts are used up, every further mistake costs a life.
                        // turnLimit is then -1, -2 and so on, so the marked element is at
                        // trackedCount-1, then trackedCount-2.
                        if (--livesLeft >= 0) {
                            ElementRegistry.elementAt(Toolkit.registry.trackedCount + Toolkit.turnLimit).setImage(22);
                            instance.flawless = false;
                            ++Toolkit.mistakeCount;
                        }
                        else {
                            // With no lives left, a 700 ms timer raises flag 59 and ends the
                            // board.
                            Toolkit.unpauseTimer(Toolkit.createTimer(700, 59, false));
                        }
                    }
                    if (cursor == secondPick) {
                        ElementRegistry.elementAt(secondPick).setImage(73);
                    }
                    else {
                        ElementRegistry.elementAt(secondPick).setImage(75);
                    }
                    setCardState(firstPick, 1);
                    setCardState(secondPick, 1);
                }
                ElementRegistry.elementAt(firstPick).setVisible(true);
                ElementRegistry.elementAt(secondPick).setVisible(true);
                firstPick = -1;
                secondPick = -1;
                pickState = 0;
                selectionPending = false;
            }
            // The flip slot is parked at (300, 300), outside the 128 by 160 screen, with counter
            // 0; selectCard moves it back onto the next card.
            moveSlot(id, (short)300, (short)300);
            slotCounters[slot] = 0;
        }
        // Every path ends with the slot frozen until selectCard or flag 64 unfreezes it.
        setHidden(id, true);
    }

    /**
     * Shows the focused card's value on image-60 elements. pickState -1 shows 53, pickState 0
     * shows the card under the cursor, and pickState 1 shows the first pick for slot 33 and the
     * second pick otherwise. Any other pickState shows 0.
     */
    public static final void showCardValue(UiElement[] elements, int eventId, int frame, int slot) {
        int value = 0;
        switch (pickState) {
            case -1: {
                value = 53;
                break;
            }
            case 0: {
                value = cardValues[cursor / 4][cursor % 4];
                break;
            }
            case 1: {
                if (eventId == 33) {
                    value = cardValues[firstPick / 4][firstPick % 4];
                }
                else {
                    value = cardValues[secondPick / 4][secondPick % 4];
                }
                break;
            }
        }
        // Image-60 sprites take the value as their image index; values 65 and 87 are nudged one
        // pixel right.
        for (int k = 0; k < elements.length; ++k) {
            if (elements[k].imageIndex == 60) {
                elements[k].setImage(value);
                if (value == 65) {
                    elements[k].bounds.offset(1, 0);
                }
                if (value == 87) {
                    elements[k].bounds.offset(1, 0);
                }
            }
        }
    }

    public static final void updateProgressBar(UiElement[] elements, int eventId, int frame, int slot) {
        // Code 20, the letters HUD: image-22 icons are tracked and the first attemptsLeft of them
        // switch to image 21; the score bar is placed as for code 23.
        int count = 0;
        for (int k = 0; k < elements.length; ++k) {
            if (elements[k].imageIndex == 22) {
                elements[k].trackOnAdd = true;
                if (++count <= attemptsLeft) {
                    elements[k].imageIndex = 21;
                }
            }
            else if (elements[k].imageIndex == 51) {
                if (!fastMode) {
                    int value = getTotalScore();
                    int maxValue = clearedBlocksLimits[1] + scoreLimits[1] + baseScoreLimits[1];
                    if (value > maxValue) {
                        value = maxValue;
                    }
                    if (value < 0) {
                        value = 0;
                    }
                    elements[k].moveBy(ResourceCache.images[51].getWidth() * value / maxValue, 0);
                    elements[k].bounds.resizeBy(-ResourceCache.images[51].getWidth() * value / maxValue, 0);
                }
                else {
                    elements[k].moveBy(ResourceCache.images[51].getWidth(), 0);
                    elements[k].bounds.resizeBy(-ResourceCache.images[51].getWidth(), 0);
                }
            }
            // Text elements show the total score in font 8; their rectangle is centred on the
            // screen and shifted 12 right.
            if (elements[k].type == 3) {
                elements[k].fontId = 8;
                elements[k].setText(new StringBuffer().append("").append(getTotalScore()).toString());
                Rect rect = new Rect(elements[k].bounds);
                rect.centerHorizontally(Toolkit.defaultRect);
                rect.offset(12, 0);
                // With a scoreLabel, the label takes the text rectangle and the element is moved
                // 400 to the right.
                if (instance.scoreLabel != null) {
                    instance.scoreLabel.bounds = rect;
                    elements[k].bounds.offset(400, 0);
                }
            }
        }
    }

    // Flags are kept as a bitset, 64 per long
    public static final void setSlotFlag(final int flag) {
        // -1 is ignored so callers can pass "no flag". Flags 0 to 127 fit in the two words; flag
        // 75 is bit 11 of word 1.
        if (flag == -1) {
            return;
        }
        if ((Toolkit.slotFlags[flag / 64] & 1L << flag % 64) == 0x0L) {
            Toolkit.slotFlags[flag / 64] |= 1L << flag % 64;
        }
    }

    public static final void clearSlotFlag(final int flag) {
        // The shifted bit XOR -1 is its complement, so only that bit is cleared.
        Toolkit.slotFlags[flag / 64] &= (1L << flag % 64 ^ -1L);
    }

    public static final boolean isSlotFlagged(final int flag) {
        if ((Toolkit.slotFlags[flag / 64] & 1L << flag % 64) != 0x0L) {
            return true;
        }
        return false;
    }

    public static final void saveSlotFlags() {
        for (int k = 0; k < 2; ++k) {
            // Taken before the registry flush in tick.
            Toolkit.slotFlagsSnapshot[k] = Toolkit.slotFlags[k];
        }
    }

    // Clears the flags that were already set at the last save
    public static final void restoreSlotFlags(final int mode) {
        switch (mode) {
            case 0: {
                for (byte word = 0; word < 2; ++word) {
                    // Flags set after the snapshot, such as key presses during the flush, survive
                    // into the next tick; flags already set at the snapshot, which this tick's
                    // update could read, are cleared. Any mode other than 0 does nothing.
                    Toolkit.slotFlags[word] &= (Toolkit.slotFlagsSnapshot[word] ^ -1L);
                }
                break;
            }
        }
    }

    public static final boolean moveSlotFlag(final int from, final int to) {
        // Moves a pending event: when from is set it is cleared and to is set, and the result says
        // whether it moved. Callers use it to turn one key flag into another.
        if (isSlotFlagged(from)) {
            clearSlotFlag(from);
            setSlotFlag(to);
            return true;
        }
        return false;
    }

    public Toolkit() {
        this.baseState = -1;
        this.popupConfirmAction = -1;
        this.popupCancelAction = -1;
        this.loadProgress = 0;
        this.loadTotal = 0;
        this.menuTop = 50;
        this.progressReset = true;
        this.cardStack = null;
        this.inputRefreshPending = false;
        this.steppedBack = false;
        this.flawlessCount = 0;
        this.pickAnimTimer = -1;
        this.animStep = 0;
        this.pickAnimating = false;
        this.pickCorrect = false;
        this.leftSoftKeyScreen = -1;
        this.rightSoftKeyScreen = -1;
        this.leftSoftKeyLabel = -1;
        this.rightSoftKeyLabel = -1;
        this.afterIntro = false;
        this.soundChanged = false;
        this.bonusReady = false;
        this.allMatched = false;
        this.effectTimer = -1;
        this.effectFrame = -1;
        this.unlockPending = false;
        this.clockShakeTimer = -1;
        // Builds the shared element builder, the registry and the resource cache and loads section
        // 4. The Toolkit created last runs the other constructor, which stores these in statics
        // and sets instance to this object; that second object is not kept.
        Toolkit.builder = new UiElement(null);
        Toolkit.registry = new ElementRegistry(this);
        this.assetLoader = new ResourceCache();
        ResourceCache.loadSection((byte)4);
        new Toolkit(Toolkit.registry, this.assetLoader, this);
    }

    @Override
    public final void tick() {
        // Timers run first so flags raised by due timers are set before super.tick runs.
        updateTimers();
        super.tick();
        if (Toolkit.refreshEveryTick) {
            requestRefresh();
        }
        // Snapshot, flush, then clear the snapshotted flags.
        saveSlotFlags();
        Toolkit.registry.flush();
        restoreSlotFlags(0);
    }

    public final void requestRefresh() {
        ElementRegistry.refresh = true;
        // Counts refresh requests.
        ++Toolkit.refreshCount;
    }

    public final void drawScene(final Graphics graphics) {
        // Per group layer, dirty elements are drawn from the highest zOrder down to 0, one element
        // per zOrder value, the first dirty match; higher zOrder values are drawn first and end up
        // underneath.
        for (int layer = 0; layer < Toolkit.groupCount; ++layer) {
            for (int i = ElementRegistry.layerCounts[layer] - 1; i >= 0; --i) {
                for (int k = 0; k < ElementRegistry.layerCounts[layer]; ++k) {
                    if (ElementRegistry.layers[layer][k] != null && ElementRegistry.layers[layer][k].zOrder == i && (ElementRegistry.layers[layer][k].dirtyCount > 0 || ElementRegistry.layers[layer][k].dirty)) {
                        ElementRegistry.layers[layer][k].render(graphics);
                        break;
                    }
                }
            }
            // The registry's own dirty elements are drawn right after the active layer, or after
            // the overlay layer on screen 31.
            if (ElementRegistry.activeLayer == layer || (super.currentState == 31 && ElementRegistry.overlayLayer == layer)) {
                for (int s = 0; s < ElementRegistry.elementCount; ++s) {
                    if (ElementRegistry.elements[s].dirty || ElementRegistry.elements[s].dirtyCount > 0) {
                        ElementRegistry.elements[s].render(graphics);
                    }
                }
            }
        }
        // Without an active layer they are drawn after all layers.
        if (ElementRegistry.activeLayer == -1 && ElementRegistry.elementCount > 0) {
            for (int s = 0; s < ElementRegistry.elementCount; ++s) {
                if (ElementRegistry.elements[s].dirty || ElementRegistry.elements[s].dirtyCount > 0) {
                    ElementRegistry.elements[s].render(graphics);
                }
            }
        }
        if (super.currentState == 31 && super.previousState != 2) {
            int index;
            // On screen 31, sprites from the first image-94 one onward are forced dirty and
            // redrawn over everything, and the registry paints last. If no sprite has image 94,
            // none is redrawn here.
            for (index = 0; index < ElementRegistry.elementCount && ElementRegistry.elements[index].imageIndex != 94; ++index) {}
            while (index < ElementRegistry.elementCount) {
                ElementRegistry.elements[index].dirty = true;
                ElementRegistry.elements[index].render(graphics);
                ++index;
            }
            Toolkit.registry.paint(graphics);
        }
    }

    public final void setSoftKeys(final int leftLabel, final int leftAction, final int rightLabel, final int rightAction) {
        // Publishes the soft-key labels and action flags to ElementRegistry and marks them
        // changed.
        ElementRegistry.softLeftLabel = leftLabel;
        ElementRegistry.softRightLabel = rightLabel;
        ElementRegistry.softLeftAction = leftAction;
        ElementRegistry.softRightAction = rightAction;
        ElementRegistry.softKeysChanged = true;
        ElementRegistry.refresh = true;
        ElementRegistry.hidden = false;
        // Both labels at -1 mean no soft keys, which leaves backgroundId unchanged.
        if (leftLabel == -1 && rightLabel == -1) {
            ElementRegistry.noSoftKeys = true;
        }
        else {
            ElementRegistry.noSoftKeys = false;
        }
        // previousState decides instead of currentState while Flags.useAltScreen is set.
        byte state = super.currentState;
        if (Flags.useAltScreen) {
            state = super.previousState;
        }
        if (!ElementRegistry.noSoftKeys) {
            // Every listed case sets 140. Screen 29 with a leftSoftKeyScreen other than 9, 17 or 23 leaves
            // backgroundId unchanged.
            switch (state) {
                case 5:
                case 6:
                case 7:
                case 21:
                case 26: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                case 30: {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                case 29: {
                    switch (this.leftSoftKeyScreen) {
                        case 9: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                        case 17: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                        case 23: {
                            ElementRegistry.backgroundId = 140;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    if (ResourceCache.images[140] != null) {
                        ElementRegistry.backgroundId = 140;
                        break;
                    }
                    ElementRegistry.backgroundId = 140;
                    break;
                }
            }
        }
    }

    public final void setFireAction(final int action) {
        // Sets the fire-key action flag and the background: state 1 gets 168 and every other state
        // 140.
        ElementRegistry.fireAction = action;
        ElementRegistry.softKeysChanged = true;
        ElementRegistry.refresh = true;
        ElementRegistry.hidden = false;
        byte state = super.currentState;
        if (Flags.useAltScreen) {
            state = super.previousState;
        }
        switch (state) {
            case 1: {
                ElementRegistry.backgroundId = 168;
                break;
            }
            case 5:
            case 6:
            case 7:
            case 21:
            case 26: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                ElementRegistry.backgroundId = 140;
                break;
            }
            case 29: {
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                ElementRegistry.backgroundId = 140;
                break;
            }
            default: {
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                if (ResourceCache.images[140] != null) {
                    ElementRegistry.backgroundId = 140;
                    break;
                }
                ElementRegistry.backgroundId = 140;
                break;
            }
        }
    }


    /**
     * Letter game tier, 0 or 1. Tier 1 draws from the whole alphabet and randomizes part of the
     * typing order. enterLettersStart sets it from baseScore unless fastMode, and reaching
     * baseScoreLimits[0] promotes it.
     */
    public static byte tier;
    public static Rect workRect;
    public int stepCount;
    private int letterIndex;
    // per-letter reveal step; negative means the letter is not animating
    public int boardScore;
    public int boardScoreMax;
    public int boardLevel;

    public final void enterLettersStart() {
        Flags.redraw = false;
        active = true;
        // Sets up a letters game: the tier follows baseScore unless fastMode is set, and
        // generateTargetText makes a new target with labelLength 2 and attemptsLeft 3.
        if (!fastMode) {
            tier = baseScore < baseScoreLimits[0] ? (byte) 0 : (byte) 1;
        }
        choosingTier = false;
        generateTargetText();
        // The first image-22 sprites of code 20 frame 0 are cached once into cardStack; frame 0
        // must hold at least three of them for this loop to end.
        if (cardStack == null) {
            cardStack = new UiElement[3];
            int partIndex = 0;
            int found = 0;
            while (found < 3) {
                UiElement lifeIcon;
                for (lifeIcon = ResourceCache.buildSprite(20, 0, partIndex); lifeIcon.imageIndex != 22; lifeIcon = ResourceCache.buildSprite(20, 0, partIndex)) {
                    partIndex++;
                }
                cardStack[found] = lifeIcon;
                found++;
                partIndex++;
            }
        }
        // Prompt 34 leads to state 10 on the left key and state 7 on the right.
        openPrompt(34, 9, (byte) 10, 7, (byte) 7, -1);
        Flags.musicPending = false;
    }

    public final void updateLettersStart() {
        // musicPending is cleared on entry, so track 1 starts only if something sets the flag
        // afterwards.
        if (Flags.musicPending) {
            Flags.musicPending = false;
            SoundPlayer.play(1, true, 1);
        }
        updatePrompt();
    }

    public final void enterLettersMemorize() {
        // Label lengths that are multiples of 3 play track 6.
        if (labelLength % 3 == 0) {
            SoundPlayer.play(6, true, 1);
        }
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        // HUD slot 20, countdown 25 with 'L' timing and the letter board with 100 ms frames.
        addSlot(20, 0, -1);
        addSlot(25, computeFrameTime('L', labelLength, tier, 5000, 15000), -1);
        addSlot(letterBoardId(), 100, -1);
        if (letterBoardId() == 27) {
            short[] position = ResourceCache.getSpritePosition(26, 0, cursorPositions[labelLength - 1]);
            addSlot(letterBoardId(), position[0], position[1]);
        }
        // Only the right key (label 7, flag 66, the quit popup) works at first; the left key and
        // fire come with flag 62.
        setSoftKeys(-1, -1, 7, 66);
        setFireAction(-1);
    }

    public final void updateLettersMemorize() {
        // The clock shakes while the countdown is in mode 0 and the game is running.
        if (getSlotMode(findSlot(25)) == 0 && !paused && !Flags.suspended) {
            shakeClock();
        }
        if (!paused && SoundPlayer.player == null) {
            SoundPlayer.play(1, true, 1);
        }
        // Flag 62 comes from the 500 ms timer started when the board finished, and enables
        // skipping: left key 1 raises flag 59, fire raises 75.
        if (isSlotFlagged(62)) {
            if (!paused && !Flags.suspended) {
                setSoftKeys(1, 59, 7, 66);
                setFireAction(75);
            } else {
                // keep the soft-key setup so it is restored once the overlay closes
                ElementRegistry.leftLabelStack[ElementRegistry.stackTop] = 1;
                ElementRegistry.rightLabelStack[ElementRegistry.stackTop] = 7;
                ElementRegistry.leftActionStack[ElementRegistry.stackTop] = 59;
                ElementRegistry.rightActionStack[ElementRegistry.stackTop] = 66;
                ElementRegistry.fireActionStack[ElementRegistry.stackTop] = 75;
            }
        }
        updateSlots();
        // Flag 59, from the countdown or the left key, moves on to the input prompt.
        if (isSlotFlagged(59)) {
            changeState((byte) 11);
        }
        // Confirming the quit popup returns to the game menu.
        if (paused && isSlotFlagged(65)) {
            closeQuitPopup();
            changeState((byte) 7);
            return;
        }
        // Confirm or fire skips straight to the input prompt.
        if (!paused && (isSlotFlagged(65) || isSlotFlagged(75))) {
            changeState((byte) 11);
        }
        // The right key toggles the quit popup.
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
                return;
            }
            openQuitPopup();
        }
    }

    public final void enterLettersInputPrompt() {
        animMode = 0;
        // Labels under 3 letters show prompt 32, which leads to state 12; longer labels skip the
        // prompt in updateLettersInputPrompt.
        if (labelLength < 3) {
            openPrompt(32, 1, (byte) 12, 7, (byte) 7, 0);
        }
        int extra;
        // Tier 1 randomizes 20% of the typing order at difficulty 0 and 40% otherwise; tier 0
        // keeps it in order. Example: 5 letters at 40% randomize 2 entries.
        if (tier == 1) {
            if (difficulty == 0) {
                extra = 20;
            } else {
                extra = 40;
            }
        } else {
            extra = 0;
        }
        shuffleTypingOrder(labelLength, extra);
    }

    public final void updateLettersInputPrompt() {
        if (labelLength >= 3) {
            changeState((byte) 12);
            return;
        }
        updatePrompt();
    }

    public final void enterLettersInput() {
        // Builds the input screen: board in mode 1 (kind + 1000), countdown with 'E' timing and a
        // text input on the first cell of typingOrder. Digit mode is used unless useLetters is
        // set.
        SoundPlayer.stop();
        ElementRegistry.inputEnabled = true;
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        addSlot(20, 0, -1);
        addSlot(25, computeFrameTime('E', labelLength, tier, 5000, 15000), -1);
        addSlot(letterBoardId() + 1000, 150, -1);
        TextInput input;
        if (letterBoardId() == 27) {
            // In layout 27 the letter cells are the first registry elements, and the input sits
            // right after them at elements[labelLength]. In the other layout the cells are reached
            // through get(3 + index) and the input is elements[0]. Every branch on letterBoardId()
            // below depends on this split.
            input = TextInput.create(ElementRegistry.elements[typingOrder[0]], 1, 2, (byte) 0);
        } else {
            input = TextInput.create(ElementRegistry.elementAt(3 + typingOrder[0]), 1, 2, (byte) 0);
        }
        if (!useLetters) {
            input.setMode(2);
        }
        registry.add(input);
        // The input was added last, so elementCount - 1 is its index.
        registry.setFocus(ElementRegistry.elementCount - 1);
        inputText = "";
        // letterIndex is 1-based: the cell being typed into is typingOrder[letterIndex - 1].
        letterIndex = 1;
        setSoftKeys(1, 65, 7, 66);
        setFireAction(75);
        paused = false;
        // The 500 ms timer raises flag 62, which updateLettersInput answers by unfreezing the
        // countdown.
        unpauseTimer(createTimer(500, 62, false));
    }

    public final void openQuitPopup() {
        // Pauses the game, including the flow timers in pauseTimers, and asks text 24 in the main
        // menu (state 5) or 23 elsewhere.
        paused = true;
        quitPopupOpen = true;
        pauseTimers();
        ResourceCache.resetPending();
        UiElement frame = builder.createImageItem((short) 0, (short) 0, (short) 93, (byte) 0);
        UiElement backdrop = builder.createImageItem((short) 0, (short) 0, (short) 94, (byte) 0);
        frame.bounds.set(defaultRect);
        Rect textArea = new Rect(frame.bounds);
        int textId;
        switch (super.currentState) {
            case 5:
                textId = 24;
                break;
            default:
                textId = 23;
                break;
        }
        textArea.inflate(-17, -8);
        textArea.offset(2, 0);
        UiElement text = builder.createText(textArea.left, textArea.top, textArea.width(), textArea.height(), (byte) 0, textId, 3);
        // Exactly three elements are appended, and closeQuitPopup drops the last three. So nothing else
        // may be added to the registry while the review is open.
        registry.add(backdrop);
        registry.add(frame);
        registry.add(text);
        ElementRegistry.refresh();
        // Scrollable text takes focus so long text can scroll.
        if (text.scrollable) {
            registry.setFocus(ElementRegistry.elementCount - 1);
        }
        // The current soft keys are pushed so closeQuitPopup can restore them; confirm is 65 and
        // cancel 66.
        pushSoftKeys();
        setSoftKeys(4, 65, 5, 66);
        setFireAction(65);
        popupConfirmAction = 65;
        popupCancelAction = 66;
        ElementRegistry.inputEnabled = false;
    }

    public final void closeQuitPopup() {
        // Undoes openQuitPopup by removing the backdrop, frame and text it appended last.
        ElementRegistry.elements[ElementRegistry.elementCount - 1].invalidate((byte) 56);
        ElementRegistry.elements[ElementRegistry.elementCount - 2].invalidate((byte) 56);
        ElementRegistry.elements[ElementRegistry.elementCount - 3].invalidate((byte) 56);
        // The three are dropped by shrinking elementCount. Each call must follow one
        // openQuitPopup, since pauseTimers and resumeTimers nest and popSoftKeys drops one entry.
        ElementRegistry.elementCount -= 3;
        paused = false;
        quitPopupOpen = false;
        ElementRegistry.inputEnabled = true;
        popSoftKeys();
        // The typing screen gives focus back to the stored focus index.
        if (super.currentState == 12) {
            registry.setFocus(ElementRegistry.focusIndex);
        }
        resumeTimers();
        ElementRegistry.closeOverlay();
    }

    public final void updateLettersInput() {
        skipRequested = false;
        if (isSlotFlagged(62)) {
            setHidden(25, false);
        }
        if (!paused) {
            SoundPlayer.update();
        }
        updateSlots();
        if (!Flags.suspended && !paused) {
            shakeClock();
        }
        // On the tick after a step back, the input's entry is applied as its text again.
        if (inputRefreshPending) {
            TextInput input;
            if (letterBoardId() != 27) {
                input = (TextInput) ElementRegistry.elements[0];
            } else {
                input = (TextInput) ElementRegistry.elements[labelLength];
            }
            input.setText(input.entry);
            inputRefreshPending = false;
        }
        // Flag 59, from the countdown or the last letter, ends input: the countdown frame is saved
        // in timerFrame for the time bonus and the resumed countdown, the last entry is appended
        // and state 13 follows.
        if (isSlotFlagged(59)) {
            timerFrame = slotCounters[findSlot(25)];
            TextInput input;
            if (letterBoardId() == 27) {
                input = (TextInput) ElementRegistry.elements[labelLength];
            } else {
                input = (TextInput) ElementRegistry.elements[0];
            }
            inputText = new StringBuffer().append(inputText).append(input.entry).toString();
            TextInput.reset();
            changeState((byte) 13);
        }
        if (paused && isSlotFlagged(65)) {
            closeQuitPopup();
            changeState((byte) 7);
            return;
        }
        // After a step back, steppedBack stays set until a new letter is committed, so each press
        // can undo only one letter. letterIndex > 1 keeps the first cell from being undone.
        if (!paused && isSlotFlagged(14) && letterIndex > 1 && !steppedBack) {
            TextInput input;
            if (letterBoardId() != 27) {
                input = (TextInput) ElementRegistry.elements[0];
            } else {
                input = (TextInput) ElementRegistry.elements[labelLength];
            }
            UiElement current;
            if (letterBoardId() != 27) {
                current = ElementRegistry.elementAt(3 + typingOrder[letterIndex - 1]);
            } else {
                current = ElementRegistry.elements[typingOrder[letterIndex - 1]];
            }
            // Undo: the current cell goes back to image 14, the last letter label is removed and
            // the removed letter goes back into the input on the previous cell, which is
            // highlighted with image 19.
            current.setImage(14);
            String lastLetter = ElementRegistry.elements[ElementRegistry.elementCount - 1].text;
            registry.removeLast();
            inputText = inputText.substring(0, inputText.length() - 1);
            UiElement previous;
            if (letterBoardId() != 27) {
                previous = ElementRegistry.elementAt(3 + typingOrder[letterIndex - 2]);
            } else {
                previous = ElementRegistry.elements[typingOrder[letterIndex - 2]];
            }
            previous.setImage(19);
            input.attachTo(previous);
            input.setText(lastLetter);
            inputRefreshPending = true;
            steppedBack = true;
            letterIndex--;
        }
        if (!paused) {
            try {
                // Commit keys are 65, 15, 75 and 81. Before the last cell, a non-empty entry is
                // placed as a label, appended to inputText, and the input moves to the next cell
                // of typingOrder.
                if (isSlotFlagged(65) || isSlotFlagged(15) || isSlotFlagged(75) || isSlotFlagged(81)) {
                    TextInput input;
                    if (letterBoardId() != 27) {
                        input = (TextInput) ElementRegistry.elements[0];
                    } else {
                        input = (TextInput) ElementRegistry.elements[labelLength];
                    }
                    if (letterIndex < labelLength) {
                        if (input.entry.length() > 0) {
                            steppedBack = false;
                            UiElement current;
                            if (letterBoardId() != 27) {
                                current = ElementRegistry.elementAt(3 + typingOrder[letterIndex - 1]);
                            } else {
                                current = ElementRegistry.elements[typingOrder[letterIndex - 1]];
                            }
                            current.setImage(14);
                            UiElement letter = builder.createLabel(current, (byte) 0, input.entry, input.fontId);
                            registry.add(letter);
                            inputText = new StringBuffer().append(inputText).append(input.entry).toString();
                            UiElement next;
                            if (letterBoardId() != 27) {
                                next = ElementRegistry.elementAt(3 + typingOrder[letterIndex]);
                            } else {
                                next = ElementRegistry.elements[typingOrder[letterIndex]];
                            }
                            next.setImage(19);
                            input.attachTo(next);
                            letterIndex++;
                        }
                    } else if (input.entry.length() > 0) {
                        // On the last cell a non-empty entry raises flag 59 and the method runs
                        // again, so input finishes in the same tick.
                        setSlotFlag(59);
                        updateLettersInput();
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
                // Closing the popup restores the typing soft keys with fire 65.
                setSoftKeys(1, 65, 7, 66);
                setFireAction(65);
                return;
            }
            openQuitPopup();
        }
    }

    public final void enterLettersCheckPrompt() {
        paused = false;
        animMode = 0;
        if (labelLength < 3) {
            // Labels under 3 letters show prompt 33; a 2-second timer for flag 45 moves on to the
            // reveal.
            openPrompt(33, 1, (byte) 14, 7, (byte) 7, 0);
        }
        unpauseTimer(createTimer(2000, 45, false));
    }

    public final void updateLettersCheckPrompt() {
        // Flag 45 or a label of 3 or more letters (or gameOver) moves on to state 14; otherwise
        // the prompt keeps running.
        if (isSlotFlagged(45) && !paused) {
            changeState((byte) 14);
        }
        if (labelLength < 3 && !gameOver) {
            updatePrompt();
            return;
        }
        changeState((byte) 14);
    }

    public final void enterLettersReveal() {
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        // typingOrder maps typing order to board position; unfilled positions become '_'. Example:
        // typingOrder {2,0,1} and inputText "ab" give "b_a".
        char[] letters = new char[typingOrder.length];
        for (int pos = 0; pos < inputText.length(); pos++) {
            letters[typingOrder[pos]] = inputText.charAt(pos);
        }
        for (int pos = 0; pos < letters.length; pos++) {
            if (letters[pos] == '\0') {
                letters[pos] = '_';
            }
        }
        inputText = new String(letters);
        // The score label is the registry's first element. The letter labels follow at offset 1,
        // or labelLength for layout 27, and the hidden bonus texts follow them at that offset plus
        // inputText.length(); animateLetters and animateTimeBonus index the registry by this
        // order.
        scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        registry.add(scoreLabel);
        addSlot(20, 0, -1);
        // A countdown that had time left comes back in mode 1 (kind 1025), frozen until
        // animateTimeBonus unfreezes it.
        if (timerFrame < ResourceCache.getFrameCount(25)) {
            addSlot(1025, 50, -1);
            setHidden(25, true);
        }
        addSlot(letterBoardId() + 2000, 150, -1);
        // mistakeCount compares position by position after upper-casing; a '_' for an untyped cell
        // always counts as a mistake.
        mistakeCount = 0;
        inputText = inputText.toUpperCase();
        for (int pos = 0; pos < labelLength; pos++) {
            if (inputText.charAt(pos) != labelText.charAt(pos)) {
                mistakeCount++;
            }
        }
        if (letterBoardId() != 27) {
            for (int pos = 0; pos <= registry.size() - 3; pos++) {
                if (inputText.length() > pos) {
                    registry.add(builder.createLabel(ElementRegistry.elementAt(pos + 3), (byte) ElementRegistry.labelZOrder, inputText.substring(pos, pos + 1), 2));
                }
            }
        } else {
            for (int pos = 0; pos < labelLength; pos++) {
                if (inputText.length() > pos) {
                    registry.add(builder.createLabel(ElementRegistry.elements[pos], (byte) 0, inputText.substring(pos, pos + 1), 2));
                }
            }
        }
        flawless = true;
        setSoftKeys(1, 65, 7, 66);
        setFireAction(65);
        // The id of the repeating 100 ms timer that fires flag 45 and drives the reveal animation.
        // -1 later marks the reveal as finished, until the flag 59 timer takes its place.
        revealTimer = createTimer(100, 45, true);
        // Each entry is a letter's reveal step: -1 waiting, counting up while animating, -3
        // finished. Letter 0 starts at step 0.
        digits = new int[labelLength];
        for (int pos = 0; pos < labelLength; pos++) {
            digits[pos] = -1;
            UiElement scoreText;
            (scoreText = builder.createText(0, -20, 0, 0, (byte) 0, 0, 9)).visible = false;
            registry.add(scoreText);
        }
        // Four effects come last; animateLetters uses an idle one from the second to fourth from
        // the end.
        for (int sparkle = 0; sparkle < 4; sparkle++) {
            registry.add(new Monster(new Rect(0, 0, 1, 1)));
            ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).setColors(65280, 16777215);
        }
        digits[0] = 0;
        // Room for two shaking units per letter, with the 50 ms flag-69 timer.
        allocateUnits();
        unpauseTimer(revealTimer);
    }

    private final void animateTimeBonus(UiElement element) {
        // The time bonus runs when an attempt is left (or none left with labelLength at least 2),
        // no letter is still animating and the countdown had frames to spare.
        if ((attemptsLeft > 0 || attemptsLeft == 0 && labelLength >= 2) && !animatingLetters && timerFrame < ResourceCache.getFrameCount(25) - 2) {
            UiElement bonusText = ElementRegistry.elements[0 + (letterBoardId() == 27 ? labelLength : 1) + inputText.length()];
            short[] origin = ResourceCache.getSpritePosition(25, 0, 0);
            // First call: the countdown is still frozen with time left, so it is unfrozen, the
            // bonus is added to baseScore and its text shown at sprite 35 frame 0. Later calls
            // move the text along sprite 35's frames.
            if (isSlotHidden((byte) 25) && slotCounters[findSlot(25)] < ResourceCache.getFrameCount(25) - 2) {
                setHidden(25, false);
                int remaining;
                // Each frame left beyond the last two is worth timeBonusPerFrame[difficulty]. Example:
                // 10 frames and timerFrame 5 give 3 × timeBonusPerFrame[difficulty]. It is never
                // negative.
                int bonus = (remaining = ResourceCache.getFrameCount(25) - timerFrame - 2) > 0 ? remaining * timeBonusPerFrame[difficulty] : 0;
                bonusText.setText(new StringBuffer().append("").append(bonus).toString());
                baseScore += bonus;
                scoreLabel.setValue(getTotalScore());
                short[] offset = ResourceCache.getSpritePosition(35, 0, 0);
                bonusText.moveTo(origin[0] + offset[0], origin[1] + offset[1]);
                bonusText.setVisible(true);
                bonusTextFrame = 0;
            } else if (bonusTextFrame < ResourceCache.getFrameCount(35)) {
                short[] offset = ResourceCache.getSpritePosition(35, bonusTextFrame, 0);
                bonusText.moveTo(origin[0] + offset[0], origin[1] + offset[1]);
            }
            // Keeps animatingLetters set while the bonus text still has frames to move through, so
            // updateLettersReveal does not close the round yet.
            if (++bonusTextFrame < ResourceCache.getFrameCount(35)) {
                animatingLetters = true;
                return;
            }
            bonusText.setVisible(false);
        }
    }

    private final void animateLetters() {
        // Steps every animating letter once per flag-45 tick; animatingLetters stays true while
        // any letter is animating.
        animatingLetters = false;
        for (int pos = 0; pos < labelLength; pos++) {
            if (digits[pos] >= 0) {
                animatingLetters = true;
                UiElement cell = letterBoardId() == 27 ? ElementRegistry.elements[pos] : ElementRegistry.elementAt(pos + 3);
                flashCount = 0;
                // Step 0 highlights the cell.
                if (digits[pos] == 0) {
                    cell.setImage(19);
                } else if (digits[pos] == 1) {
                    // Step 1 judges the letter. A correct one turns image 23, plays sound 14
                    // unless a skip was requested, adds firstLetterBonus for the first six letters
                    // or laterLetterBonus after them, shows the bonus text and starts one idle
                    // effect.
                    if (pos < inputText.length() && labelText.charAt(pos) == inputText.toUpperCase().charAt(pos)) {
                        if (soundLevel != 0) {
                            if (SoundPlayer.player == null || SoundPlayer.player.getState() != Sound.SOUND_PLAYING || SoundPlayer.currentTrack != 2 && SoundPlayer.currentTrack != 1 && SoundPlayer.currentTrack != 6) {
                                SoundPlayer.stop();
                            }
                            if (!skipRequested) {
                                SoundPlayer.play(14, true, 1);
                            }
                        }
                        cell.setImage(23);
                        int bonus;
                        if (pos < 6) {
                            bonus = firstLetterBonus[difficulty];
                        } else {
                            bonus = laterLetterBonus[difficulty];
                        }
                        baseScore += bonus;
                        scoreLabel.setValue(getTotalScore());
                        UiElement bonusText;
                        (bonusText = ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1) + inputText.length()])
                                .setText(new StringBuffer().append("").append(bonus).toString());
                        short[] offset = ResourceCache.getSpritePosition(35, 0, 0);
                        bonusText.moveTo(cell.bounds.left + offset[0], cell.bounds.top + offset[1]);
                        bonusText.setVisible(true);
                        bonusText.bounds.centerHorizontally(cell.bounds);
                        int fromEnd = 2;
                        while (true) {
                            if (fromEnd > 4) {
                                break;
                            }
                            Monster sparkle;
                            if ((sparkle = (Monster) ElementRegistry.elements[ElementRegistry.elementCount - fromEnd]).idle) {
                                sparkle.bounds = new Rect(cell.bounds);
                                sparkle.bounds.inflate(5, 5);
                                sparkle.idle = false;
                                sparkle.running = true;
                                break;
                            }
                            fromEnd++;
                        }
                    } else {
                        // A wrong letter plays sound 13, turns image 24, costs an attempt, clears
                        // flawless and makes the cell and its label shake.
                        if (soundLevel != 0) {
                            if (SoundPlayer.player == null || SoundPlayer.player.getState() != Sound.SOUND_PLAYING || SoundPlayer.currentTrack != 2 && SoundPlayer.currentTrack != 1 && SoundPlayer.currentTrack != 6) {
                                SoundPlayer.stop();
                            }
                            if (!skipRequested) {
                                SoundPlayer.play(13, true, 1);
                            }
                        }
                        flashCount++;
                        cell.setImage(24);
                        // The icon at attemptsLeft is set before the decrement and the one at the
                        // new index after it: going from 2 to 1 marks icons 2 and 1.
                        if (attemptsLeft < 3 && attemptsLeft >= 0) {
                            ElementRegistry.elementAt(attemptsLeft).setImage(22);
                        }
                        attemptsLeft--;
                        if (attemptsLeft >= 0) {
                            ElementRegistry.elementAt(attemptsLeft).setImage(22);
                        }
                        flawless = false;
                        addUnit(cell);
                        if (inputText.length() > pos) {
                            addUnit(ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1)]);
                        }
                    }
                } else if (cell.imageIndex == 23) {
                    // A correct letter's bonus text follows sprite 35's frames and hides at their
                    // end; the letter is then finished.
                    if (digits[pos] - 1 < ResourceCache.getFrameCount(35)) {
                        short[] offset = ResourceCache.getSpritePosition(35, digits[pos] - 1, 0);
                        ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1) + inputText.length()].moveTo(cell.bounds.left + offset[0], cell.bounds.top + offset[1]);
                        ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1) + inputText.length()].bounds.centerHorizontally(cell.bounds);
                    } else {
                        ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1) + inputText.length()].setVisible(false);
                        digits[pos] = -3;
                    }
                } else {
                    // A wrong letter blinks the next attempt icon between images 21 and 22 until
                    // sprite 35's frame count is reached, then stops shaking and finishes.
                    if (attemptsLeft >= 0) {
                        ElementRegistry.elementAt(attemptsLeft).setImage(digits[pos] % 2 == 0 ? 21 : 22);
                    }
                    if (digits[pos] >= ResourceCache.getFrameCount(35)) {
                        removeUnit(cell);
                        if (inputText.length() > pos) {
                            removeUnit(ElementRegistry.elements[pos + (letterBoardId() == 27 ? labelLength : 1)]);
                        }
                        if (attemptsLeft >= 0) {
                            ElementRegistry.elementAt(attemptsLeft).setImage(22);
                        }
                        digits[pos] = -3;
                    }
                }
                // start the next letter once this one is a few steps in
                if (digits[pos] == 3 && pos < labelLength - 1) {
                    // The next letter starts when this one reaches step 3, so reveals overlap.
                    digits[pos + 1]++;
                }
                if (digits[pos] >= 0) {
                    digits[pos]++;
                }
            }
        }
    }

    public final void updateLettersReveal() {
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
                return;
            }
            openQuitPopup();
            return;
        }
        if (paused && isSlotFlagged(65)) {
            closeQuitPopup();
            changeState((byte) 7);
        }
        if (!paused && isSlotFlagged(65)) {
            // Confirm during the reveal requests a skip.
            skipRequested = true;
        }
        if (!paused) {
            stepUnits();
            updateSlots();
        }
        if (!paused && isSlotFlagged(45)) {
            // skipRequested is set by flag 65 during the reveal and makes this tick skip ahead.
            if (skipRequested) {
                startWaitingLetters();
            }
            skipRequested = false;
            animateLetters();
            // The time bonus is tried only with labelLength at least 2 and attemptsLeft other than
            // 2.
            if (labelLength >= 2 && attemptsLeft != 2) {
                animateTimeBonus(null);
            }
            // The reveal is over: the label grows by one letter if attempts remain, the unit timer
            // stops, stats are saved, and a flawless round gives back an attempt up to 3.
            if (!animatingLetters) {
                if (attemptsLeft >= 0) {
                    labelLength++;
                }
                stopTimer(unitTimer);
                unitTimer = -1;
                saveStats();
                saveData();
                if (flawless) {
                    attemptsLeft++;
                    if (attemptsLeft > 3) {
                        attemptsLeft = 3;
                    }
                }
                scoreLabel = null;
                stopTimer(revealTimer);
                revealTimer = -1;
            }
        }
        // After the reveal ends, a 200 ms timer fires flag 59, and a pending flag 65 is moved to
        // 59. revealTimer then holds that timer, so it is started once.
        if (revealTimer == -1) {
            unpauseTimer(revealTimer = createTimer(200, 59, true));
            moveSlotFlag(65, 59);
        }
        if (isSlotFlagged(59)) {
            // All three final limits reached: fastMode turns on and the finale (state 33) follows.
            if (!fastMode && baseScore >= baseScoreLimits[baseScoreLimits.length - 1] && clearedBlocks >= clearedBlocksLimits[baseScoreLimits.length - 1] && score >= scoreLimits[baseScoreLimits.length - 1]) {
                fastMode = true;
                changeState((byte) 33);
                return;
            }
            if (attemptsLeft < 0) {
                // No attempts left: game over with endReason 1.
                endReason = 1;
                changeState((byte) 32);
                return;
            }
            // Shown when points are at the final limit but another requirement is short. letterWarningShown
            // keeps it from showing again except at labelLength 8.
            if (!fastMode && baseScore >= baseScoreLimits[baseScoreLimits.length - 1] && (!letterWarningShown || letterWarningShown && labelLength == 8)
                    && (clearedBlocks < clearedBlocksLimits[clearedBlocksLimits.length - 1] || score < scoreLimits[scoreLimits.length - 1])) {
                letterWarningShown = true;
                letterScreenId = 86;
                String missing = "";
                if (clearedBlocks < clearedBlocksLimits[clearedBlocksLimits.length - 1]) {
                    missing = new StringBuffer().append(missing).append(ResourceCache.getText(88)).append(", ").toString();
                }
                if (score < scoreLimits[scoreLimits.length - 1]) {
                    missing = new StringBuffer().append(missing).append(ResourceCache.getText(89)).append(", ").toString();
                }
                String message;
                // Joins the list: the trailing ", " is cut and the last remaining comma becomes a
                // space plus text 69, so "A, B" becomes "A " + text 69 + " B". A single item is
                // left as it is.
                if ((message = missing.substring(0, missing.lastIndexOf(44))).lastIndexOf(44) != -1) {
                    message = new StringBuffer().append(message.substring(0, message.lastIndexOf(44))).append(" ").append(ResourceCache.getText(69))
                            .append(message.substring(message.lastIndexOf(44) + 1)).toString();
                }
                textReplaceFrom = "%";
                textReplaceTo = message;
                changeState((byte) 15);
                return;
            }
            // Crossing baseScoreLimits[0] the first time promotes tier 0 to 1 and shows dialog 87.
            if (!fastMode && baseScore >= baseScoreLimits[0] && tier == 0) {
                tier = 1;
                letterScreenId = 87;
                changeState((byte) 15);
                return;
            }
            // flawlessCount is capped at 3. On a turn with no miss it is reset to 0 when it reaches
            // 3.
            if (labelLength <= maxLabelLengths[difficulty]) {
                if (++flawlessCount > 3) {
                    flawlessCount = 3;
                }
                if (flawless) {
                    if (flawlessCount == 3) {
                        flawlessCount = 0;
                    }
                    // A flawless round shows a random dialog from 40 to 48; a missed one shows 37
                    // + mistake level with animMode 1.
                    letterScreenId = (byte) (40 + (Randomizer.next() & 0xffff) % 9);
                    animMode = 0;
                    changeState((byte) 15);
                    return;
                }
                flawlessCount--;
                letterScreenId = 37 + getMistakeLevel();
                animMode = 1;
                changeState((byte) 15);
                return;
            }
            // labelLength past maxLabelLengths[difficulty] ends with dialog 35.
            letterScreenId = 35;
            changeState((byte) 15);
        }
    }

    /**
     * Game controller: sets up rounds, handles the player's input during a round,
     * keeps the score and opens the result screens.
     */




    private boolean choiceMade;

    /**
     * Opens the screen for letterScreenId. Keys without a case leave only paused cleared.
     */
    public final void enterLettersRoundDialog()
    {
        paused = false;
        int dialogGroup = letterScreenId;
        // screens 40..48 share one handler
        if ((letterScreenId >= 40) && (letterScreenId < 49))
        {
            dialogGroup = 40;
        }
        // Dialog choices: 35 leads to state 9, 37 to 48 to state 10, 87 to state 8, 72 to state 9
        // on left key 4, and 86 has only right key 8. Layout 0 for 37 to 48 and 86 adds HUD slot
        // 20.
        switch (dialogGroup)
        {
            case 35:
                SoundPlayer.play(9, true, 1);
                openPrompt(letterScreenId, 1, (byte) 9, 7, (byte) 7, -1);
                return;
            case 37:
            case 38:
            case 39:
                SoundPlayer.play(10, true, 1);
                openPrompt(letterScreenId, 1, (byte) 10, 7, (byte) 7, 0);
                return;
            case 40:
                SoundPlayer.play(12, true, 1);
                openPrompt(letterScreenId, 1, (byte) 10, 7, (byte) 7, 0);
                return;
            case 87:
                SoundPlayer.play(9, true, 1);
                openPrompt(letterScreenId, 1, (byte) 8, 7, (byte) 7, -1);
                return;
            case 72:
                SoundPlayer.play(7, true, 1);
                openPrompt(72, 4, (byte) 9, 5, (byte) 7, -1);
                return;
            case 86:
                SoundPlayer.play(9, true, 1);
                openPrompt(letterScreenId, -1, (byte) -1, 8, (byte) 7, 0);
        }
    }

    public final void updateLettersRoundDialog()
    {
        if ((letterScreenId == 36) && (!paused))
        {
            if (isSlotFlagged(14)
                    || isSlotFlagged(15))
            {
                // Flips difficulty between 0 and 1. This assumes it only ever holds those two
                // values.
                difficulty = (byte) (1 - difficulty);
            }
            ElementRegistry.modeChanged = true;
        }
        // Raised on every tick of this screen.
        ElementRegistry.exitRequested = true;
        updatePrompt();
    }

    public final void enterChoiceIntro()
    {
        Flags.busy = false;
        // Sets up the choice intro: 3 lives, baseState records this state for enterTutorial, and
        // afterIntro makes the prompt use slot 40.
        choiceLivesLeft = 3;
        baseState = super.currentState;
        animMode = 0;
        afterIntro = true;
        if (difficulty == 0)
        {
            // Prompt 49 leads to the tutorial (29) at difficulty 0 and prompt 50 to state 17
            // otherwise.
            openPrompt(49, 1, (byte) 29, 7, (byte) 7, 1);
        } else
        {
            openPrompt(50, 1, (byte) 17, 7, (byte) 7, 1);
        }
        Flags.musicPending = false;
    }

    public final void updateChoiceIntro()
    {
        // saveFlags bit 1, set when the choice game dealt cards before, skips to state 17.
        if ((saveFlags & 2) == 0)
        {
            updatePrompt();
            if (Flags.musicPending)
            {
                Flags.musicPending = false;
                SoundPlayer.play(3, true, 1);
            }
        } else
        {
            changeState((byte) 17);
        }
    }

    public final void enterChoiceSlideshow()
    {
        // The sound plays only on even card counts, and only when no sound is playing
        // (SoundPlayer.player absent or its state not SOUND_PLAYING).
        if (cardCount % 2 == 0)
        {
            if ((SoundPlayer.player == null) || (SoundPlayer.player.getState() != Sound.SOUND_PLAYING))
            {
                SoundPlayer.play(6, true, 1);
            }
        }
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        // Difficulty 1 shows the cards in the shuffled cardSlots order; difficulty 0 shows
        // cardIndices as they are.
        if (difficulty == 1)
        {
            buildDeckOrder();
        }
        browseDirection = 0;
        scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        registry.add(scoreLabel);
        cardsToFind = cardCount;
        // HUD slot 23, slideshow 21 with 50 ms frames, and countdown 25 with 'O' timing, frozen
        // until the first browse.
        addSlot(23, 0, -1);
        addSlot(21, 50, -1);
        addSlot(25, computeFrameTime('O', cardCount, stage, 5000, 15000), -1);
        setHidden(25, true);
        // skipFlag keeps addSlot from running end actions of frozen slots at once.
        skipFlag = true;
        setSoftKeys(-1, -1, 7, 66);
        setFireAction(-1);
        choiceMade = false;
    }

    public final void updateChoiceSlideshow()
    {
        // browseDirection stays 0 until the first pick, then holds 1 or 2 for the chosen side.
        if (browseDirection != 0
                && getSlotMode(findSlot(25)) == 0 && !paused && !Flags.suspended)
        {
            shakeClock();
        }

        // Flag 59 ends the slideshow. At 3 cards, difficulty 1 with restartAllowed shows dialog
        // 53, otherwise 51 or 54. With more cards, difficulty 1 with restartAllowed replays the
        // slideshow (state 18) once, and otherwise recall (state 19) starts.
        if (!paused && isSlotFlagged(59))
        {
            if (cardCount == 3)
            {
                if ((difficulty != 0) && (restartAllowed))
                {
                    restartAllowed = false;
                    lastScreenId = 53;
                    changeState((byte) 20);
                } else
                {
                    lastScreenId = difficulty == 0 ? 51 : 54;
                    changeState((byte) 20);
                }
            } else if ((restartAllowed) && (difficulty == 1))
            {
                changeState((byte) 18);
                restartAllowed = false;
            } else
            {
                changeState((byte) 19);
            }
        } else
        {
            updateSlots();

            // Key 12 (unless Flags.lockInput) browses backward: slot 21 counts down and runs. The
            // first browse also starts the countdown.
            if (!paused && isSlotFlagged(12)
                    && !Flags.lockInput)
            {
                if (browseDirection == 0)
                {
                    setHidden(25, false);
                }
                browseDirection = 1;
                setReversed(21, true);
                setHidden(21, false);
                if (!choiceMade)
                {
                    setSoftKeys(1, 65, 7, 66);
                    setFireAction(65);
                    choiceMade = true;
                }
            }
            // Key 13 browses forward in direction 2.
            if (!paused && isSlotFlagged(13))
            {
                if (browseDirection == 0)
                {
                    setHidden(25, false);
                }
                browseDirection = 2;
                setReversed(21, false);
                setHidden(21, false);
                if (!choiceMade)
                {
                    setSoftKeys(1, 65, 7, 66);
                    setFireAction(65);
                    choiceMade = true;
                }
            }
            if (paused && isSlotFlagged(65))
            {
                closeQuitPopup();
                changeState((byte) 7);
                return;
            }
            if (isSlotFlagged(66))
            {
                if (paused)
                {
                    closeQuitPopup();
                } else {
                    openQuitPopup();
                }
            }
            // After a choice, confirm ends the slideshow the same way flag 59 does.
            if ((!paused) && (choiceMade) && (isSlotFlagged(65)))
            {
                if (cardCount == 3)
                {
                    if ((difficulty != 0) && (restartAllowed))
                    {
                        restartAllowed = false;
                        lastScreenId = 53;
                        changeState((byte) 20);
                    } else
                    {
                        lastScreenId = difficulty == 0 ? 51 : 54;
                        changeState((byte) 20);
                    }
                } else if ((restartAllowed) && (difficulty == 1))
                {
                    changeState((byte) 18);
                    restartAllowed = false;
                } else
                {
                    changeState((byte) 19);
                }
            }
            // Flag 58 from the 1600 ms timer restarts the slideshow while nobody browses.
            if ((!paused) && (isSlotFlagged(58)) && (browseDirection == 0))
            {
                setHidden(21, false);
            }
        }
    }

    public final void enterChoiceRecall()
    {
        // Builds the recall screen: the grid from buildGrid, the score label and the count label
        // as registry elements 0 and 1, HUD 23, countdown with 'S' timing, label positioner 37 and
        // browser 22.
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        shownCardIndex = 0;
        browseDirection = 1;
        restartAllowed = true;
        buildGrid();
        ElementRegistry.screenRebuilt = true;
        scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(getTotalScore()).toString(), 8);
        registry.add(scoreLabel);
        targetLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(cardsToFind).toString(), 7);
        registry.add(targetLabel);
        addSlot(23, 0, -1);
        addSlot(25, computeFrameTime('S', cardCount, stage, 5000, 15000), -1);
        addSlot(37, 0, -1);
        addSlot(22, 50, -1);
        int i;
        // The first text of layer 0, all of its image-21 icons and every text of layer 2 are
        // tracked.
        for (i = 0; i < ElementRegistry.layerCounts[0]; i++)
        {
            if (ElementRegistry.layers[0][i].type == 3)
            {
                registry.track(0, i);
                break;
            }
        }
        for (i = 0; i < ElementRegistry.layerCounts[0]; i++)
        {
            if (ElementRegistry.layers[0][i].imageIndex == 21)
            {
                registry.track(0, i);
            }
        }
        for (i = 0; i < ElementRegistry.layerCounts[2]; i++)
        {
            if (ElementRegistry.layers[2][i].type == 3)
            {
                registry.track(2, i);
            }
        }
        UiElement scoreText;
        (scoreText = builder.createText(0, 0, 0, 0, (byte) 0, 0, 9)).visible = false;
        // A hidden text follows as element 2, then after it the effect that runs after a correct
        // pick.
        registry.add(scoreText);
        UiElement.globalClip = new Rect(cardClip);
        allocateOneUnit();
        Rect area;
        (area = new Rect(0, 0, 40, 40)).centerOn(defaultRect);
        Monster effect;
        (effect = new Monster(area, 200)).duration = 860;
        effect.setColors(16079617, 16642359);
        registry.add(effect);
        setSoftKeys(6, 65, 7, 66);
        setFireAction(75);
        // mistakeCount restarts for the new round.
        mistakeCount = 0;
    }

    public final void updateChoiceRecall()
    {
        ElementRegistry.screenRebuilt = false;
        if (isSlotFlagged(66))
        {
            if (paused)
            {
                closeQuitPopup();
            } else {
                openQuitPopup();
            }
            return;
        }

        if (getSlotMode(findSlot(25)) == 0
                && !paused && !Flags.suspended)
        {
            shakeClock();
        }
        updateSlots();
        // Result animation on flag-45 ticks: a correct pick raises the gain text along sprite 35's
        // frames and then runs the effect; a wrong pick shakes the card and blinks the life icon
        // at choiceLivesLeft + 1. After 11 steps the round ends or browsing resumes.
        if (!paused && pickAnimating)
        {
            short spritePos[];
            int extraFrames;
            if (!pickCorrect)
            {
                stepUnits();
            }
            if (isSlotFlagged(45))
            {
                if (animStep == 0)
                {
                    if (pickCorrect)
                    {
                        spritePos = ResourceCache.getSpritePosition(35, animStep, 0);
                        ElementRegistry.elements[2].bounds.moveTo(pickedCard.bounds.left + spritePos[0], pickedCard.bounds.top + spritePos[1]);
                        ElementRegistry.elements[2].bounds.centerHorizontally(pickedCard.bounds);
                        ElementRegistry.elements[2].setVisible(true);
                    } else {
                        addUnit(pickedCard);
                        if (choiceLivesLeft >= 0)
                        {
                            ElementRegistry.elementAt(choiceLivesLeft + 1).setImage(22);
                        }
                    }
                } else if (animStep < 11)
                {
                    if (pickCorrect)
                    {
                        if (animStep < ResourceCache.getFrameCount(35))
                        {
                            spritePos = ResourceCache.getSpritePosition(35, animStep, 0);
                            ElementRegistry.elements[2].moveTo(0, pickedCard.bounds.top + spritePos[1]);
                            ElementRegistry.elements[2].bounds.centerHorizontally(pickedCard.bounds);
                        } else
                        {
                            ElementRegistry.elements[2].setVisible(false);
                            // Clears the clip set from cardClip in enterChoiceRecall once the blink
                            // is over.
                            UiElement.globalClip = new Rect(0, 0, 0, 0);
                            pickedCard.invalidate((byte) 56);
                            ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).running = true;
                            ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).idle = false;
                        }
                    } else if (choiceLivesLeft >= 0)
                    {
                        ElementRegistry.elementAt(choiceLivesLeft + 1).setImage(animStep % 2 == 0 ? 22 : 21);
                    }
                }
                animStep++;
                if (animStep >= 11)
                {
                    // The round ends when no lives remain or no card is left to find.
                    if ((choiceLivesLeft == -1) || (cardsToFind == 0))
                    {
                        spritePos = ResourceCache.getSpritePosition(25, 0, 0);
                        if (cardsToFind == 0)
                        {
                            if (animStep == 11)
                            {
                                int slotIndex = findSlot(25);
                                timerFrame = slotCounters[slotIndex];
                                // The countdown timer is restarted with a 20 ms interval to drain
                                // it, and mode 1 makes it freeze two frames before its end instead
                                // of raising flag 59.
                                setTimer(slotHandles[slotIndex], 0, 50 + slotIndex, 20);
                                unpauseTimer(slotHandles[slotIndex]);

                                setSlotModeOne(25);
                                // Bonus is paid only for frames of sprite 25 left past the card
                                // level. With 10 frames and timerFrame 3 that is 10 - 3 - 2 = 5,
                                // times timeBonusPerFrame[difficulty]. Zero or negative gives no bonus.
                                extraFrames = ResourceCache.getFrameCount(25) - timerFrame - 2;
                                int bonus = 0;
                                if (extraFrames > 0)
                                {
                                    bonus = extraFrames * timeBonusPerFrame[difficulty];
                                }
                                ElementRegistry.elements[2].setText(new StringBuffer().append("").append(bonus).toString());
                                // The time bonus goes to clearedBlocks.
                                clearedBlocks += bonus;
                                scoreLabel.setValue(getTotalScore());
                                short offset[] = ResourceCache.getSpritePosition(35, animStep - 11, 0);
                                ElementRegistry.elements[2].moveTo(spritePos[0] + offset[0], spritePos[1] + offset[1]);
                                ElementRegistry.elements[2].setVisible(true);
                            } else {
                                short offset[] = ResourceCache.getSpritePosition(35, animStep - 11, 0);
                                ElementRegistry.elements[2].moveTo(spritePos[0] + offset[0], spritePos[1] + offset[1]);
                            }
                        }
                        // When cardsToFind hit zero with choiceLivesLeft not -1, wait until the
                        // popup has run every frame of sprite 35. With 6 frames the wrap-up runs
                        // at animStep 16. When choiceLivesLeft is -1 it runs at once.
                        if ((choiceLivesLeft != -1) && (animStep != 11 + ResourceCache.getFrameCount(35) - 1))
                        {
                            return;
                        }
                        stopTimer(pickAnimTimer);
                        pickAnimTimer = -1;
                        pickAnimating = false;
                        animStep = 0;
                        if (!pickCorrect)
                        {
                            removeUnit(pickedCard);
                        }
                        setSlotFlag(59);
                        // The method runs again, now with pickAnimating cleared, so flag 59 is
                        // handled in the same tick.
                        updateChoiceRecall();
                    } else
                    {
                        stopTimer(pickAnimTimer);
                        pickAnimTimer = -1;
                        pickAnimating = false;
                        animStep = 0;
                        if (!pickCorrect)
                        {
                            removeUnit(pickedCard);
                        }
                        if (pickCorrect)
                        {
                            // A correct pick with cards left raises flag 15 and runs again, so the
                            // browser moves on to another card.
                            setSlotFlag(15);
                            updateChoiceRecall();
                        }
                    }
                }
            }
        } else if (!paused && isSlotFlagged(59))
        {
            // Any count still left on the board is taken from choiceLivesLeft. choiceLivesLeft starts at 3
            // in enterChoiceIntro, and going below zero ends via state 32.
            choiceLivesLeft -= cardsToFind;
            if (cardsToFind > 0)
            {
                roundFlawless = false;
            }
            stopTimer(unitTimer);
            unitTimer = -1;
            // This is checked before the choiceLivesLeft test, so reaching the last threshold in all
            // three tables wins even on the turn choiceLivesLeft goes negative. fastMode then blocks
            // this branch from firing again.
            if (!fastMode && baseScore >= baseScoreLimits[baseScoreLimits.length - 1] && clearedBlocks >= clearedBlocksLimits[clearedBlocksLimits.length - 1] && score >= scoreLimits[scoreLimits.length - 1])
            {
                fastMode = true;
                changeState((byte) 33);
            } else if (choiceLivesLeft < 0)
            {
                animMode = 0;
                endReason = 2;
                changeState((byte) 32);
            } else if ((!fastMode && clearedBlocks >= clearedBlocksLimits[clearedBlocksLimits.length - 1]) && ((!choiceWarningShown) || (choiceWarningShown && roundNumber == 5)) && (baseScore < baseScoreLimits[baseScoreLimits.length - 1] || score < scoreLimits[scoreLimits.length - 1]))
            {
                choiceWarningShown = true;
                animMode = 0;
                lastScreenId = 86;
                String requirements = "";
                if (score < scoreLimits[scoreLimits.length - 1])
                {
                    requirements = new StringBuffer().append(requirements).append(ResourceCache.getText(89)).append(", ").toString();
                }
                if (baseScore < baseScoreLimits[baseScoreLimits.length - 1])
                {
                    requirements = new StringBuffer().append(requirements).append(ResourceCache.getText(90)).append(", ").toString();
                }
                requirements = requirements.substring(0, requirements.lastIndexOf(','));
                if (requirements.lastIndexOf(',') != -1)
                {
                    requirements = new StringBuffer().append(requirements.substring(0, requirements.lastIndexOf(','))).append(" ").append(ResourceCache.getText(69)).append(requirements.substring(requirements.lastIndexOf(',') + 1)).toString();
                }
                textReplaceFrom = "%";
                textReplaceTo = requirements;
                changeState((byte) 20);
            } else if ((!fastMode && clearedBlocks >= clearedBlocksLimits[0]) && stage == 0)
            {
                animMode = 0;
                stage = 1;
                lastScreenId = 50;
                changeState((byte) 20);
            } else if (((difficulty == 0) && (roundNumber < easyTargets[easyTargets.length - 1]))
                    || ((difficulty == 1) && (roundNumber < hardTargets[hardTargets.length - 1])))
            {

                // The post-increment tests the old value, so the count is set back to 3 only when
                // it was already above 3.
                if (flawlessCount++ > 3)
                {
                    flawlessCount = 3;
                }
                if (roundFlawless)
                {
                    if (flawlessCount == 3)
                    {
                        flawlessCount = 0;
                    }
                    // Masking to 16 bits keeps the value non-negative before the modulo, so the id
                    // always falls in 40..48. That matches the shared handler range in
                    // enterLettersRoundDialog and enterChoiceRoundDialog.
                    lastScreenId = (byte) (40 + (Randomizer.next() & 0xFFFF) % 9);
                    animMode = 0;
                    changeState((byte) 20);
                } else {
                    flawlessCount--;
                    animMode = 1;
                    lastScreenId = 37 + getMistakeLevel();
                    changeState((byte) 20);
                }
                // nextRound runs after the dialog state is chosen, adding a card for the next
                // round.
                nextRound();
            } else
            {
                animMode = 0;
                lastScreenId = 52;
                changeState((byte) 20);
            }
        } else
        {
            // With the browser frozen, key 14 browses forward (direction 2) and key 15 backward
            // (direction 1). Each key flag becomes 58, and the method runs again.
            if (!paused && isSlotFlagged(14) && isSlotHidden((byte) 22))
            {
                browseDirection = 2;
                moveSlotFlag(14, 58);
                setHidden(22, false);
                setReversed(22, false);
                updateChoiceRecall();
            }
            if (!paused && isSlotFlagged(15) && isSlotHidden((byte) 22))
            {
                browseDirection = 1;
                moveSlotFlag(15, 58);
                setHidden(22, false);
                setReversed(22, true);
                updateChoiceRecall();
            }
            if (!paused && isSlotFlagged(65)
                    && isSlotHidden((byte) 22))
            {
                // Confirm while the browser is idle becomes a pick (75).
                moveSlotFlag(65, 75);
            }
            if (paused && isSlotFlagged(65))
            {
                closeQuitPopup();
                pickAnimating = false;
                changeState((byte) 7);
            }
            if (!paused && isSlotFlagged(75) && isSlotHidden((byte) 22))
            {
                pickCorrect = false;
                int gain = 0;
                int i;
                if (difficulty == 0)
                {
                    for (i = 0; i < cardCount; i++)
                    {
                        // In difficulty 0 a pick matches when any of the first cardCount entries
                        // of cardIndices equals cardIds[shownCardIndex]. The gain tier comes from
                        // cardCount: above 4, exactly 4, or 3 and below.
                        if (cardIndices[i] == cardIds[shownCardIndex])
                        {
                            if (cardCount > 4)
                            {
                                gain = easyHitScores[2];
                            } else if (cardCount > 3)
                            {
                                gain = easyHitScores[1];
                            } else {
                                gain = easyHitScores[0];
                            }
                            pickCorrect = true;
                            break;
                        }
                    }
                } else if (cardMatchable[shownCardIndex])
                {
                    pickCorrect = true;
                    // i is reused here. The tier comes from singleCount minus the count still
                    // left.
                    if ((i = singleCount - cardsToFind) > 4)
                    {
                        gain = hardHitScores[2];
                    } else if (i > 3)
                    {
                        gain = hardHitScores[1];
                    }
                    else
                    {
                        gain = hardHitScores[0];
                    }
                }

                if (pickCorrect)
                {
                    if (soundLevel != 0)
                    {
                        // Current playback is stopped unless a sound is playing and
                        // SoundPlayer.currentTrack is 1, 2 or 6.
                        if ((SoundPlayer.player == null) || (SoundPlayer.player.getState() != Sound.SOUND_PLAYING) || ((SoundPlayer.currentTrack != 2) && (SoundPlayer.currentTrack != 1) && (SoundPlayer.currentTrack != 6)))
                        {
                            SoundPlayer.stop();
                        }
                        SoundPlayer.play(14, true, 1);
                    }

                    clearedBlocks += gain;
                    itemUsed[shownCardIndex] = true;

                    cardsToFind -= 1;
                    // Indices 0 and 1 follow the add order in enterChoiceRecall: the score label first,
                    // then the count label. Index 2 is used below for the gain popup.
                    ElementRegistry.elements[0].setValue(getTotalScore());
                    ElementRegistry.elements[1].setValue(cardsToFind);
                    ElementRegistry.elements[2].setText(new StringBuffer().append("").append(gain).toString());
                }
                if (!pickCorrect)
                {
                    // A miss costs one from choiceLivesLeft and counts toward mistakeCount.
                    choiceLivesLeft -= 1;
                    mistakeCount++;
                    roundFlawless = false;
                    if (soundLevel != 0)
                    {
                        if ((SoundPlayer.player == null) || (SoundPlayer.player.getState() != Sound.SOUND_PLAYING) || ((SoundPlayer.currentTrack != 2) && (SoundPlayer.currentTrack != 1) && (SoundPlayer.currentTrack != 6)))
                        {
                            SoundPlayer.stop();
                        }
                        SoundPlayer.play(13, true, 1);
                    }
                }
                // The 100 ms flag-45 timer drives the result animation above.
                pickAnimating = true;
                pickAnimTimer = createTimer(100, 45, true);
                unpauseTimer(pickAnimTimer);
            }
        }
    }

    public final void enterChoiceStart()
    {
        // Frees images 143 and 142 when loaded.
        if (ResourceCache.images[143] != null)
        {
            ResourceCache.images[143] = null;
            ResourceCache.images[142] = null;
            System.gc();
        }
        active = true;
        if (!fastMode)
        {
            // The stage follows clearedBlocks unless fastMode is set, and startStage deals the
            // first round.
            stage = (byte) ((clearedBlocks < clearedBlocksLimits[0]) ? 0 : 1);
        }
        choosingStage = false;
        Flags.busy = false;
        restartAllowed = true;
        animMode = 0;
        startStage();
        SoundPlayer.play(3, true, 1);
        // Prompt 34 leads to the slideshow, state 18.
        openPrompt(34, 9, (byte) 18, 7, (byte) 7, -1);
        Flags.musicPending = false;
    }

    public final void updateChoiceStart()
    {
        if (Flags.musicPending)
        {
            Flags.musicPending = false;
            SoundPlayer.play(3, true, 1);
        }

        updatePrompt();
    }

    /**
     * leftLabel and rightLabel are the soft-key texts, leftState and rightState the states they lead
     * to (leftSoftKeyScreen and rightSoftKeyScreen). layout picks the label and slot layout,
     * and any value other than 0..2, such as -1, adds none. Stats are saved on every screen
     * change.
     */
    private final void openPrompt(int textId, int leftLabel, byte leftState, int rightLabel, byte rightState, int layout)
    {
        Flags.busy = false;
        leftSoftKeyScreen = leftState;
        rightSoftKeyScreen = rightState;
        leftSoftKeyLabel = leftLabel;
        rightSoftKeyLabel = rightLabel;
        // Every prompt starts from an empty screen and saves stats and the record first.
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        saveStats();
        saveData();
        // Layouts 0, 1 and 2 pair a score label with HUD slot 20, 23 or 34 and a frozen countdown.
        switch (layout)
        {
            case 0:
                scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "", 8);
                registry.add(scoreLabel);
                addSlot(20, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
            case 1:
                scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "", 8);
                registry.add(scoreLabel);
                addSlot(23, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
            case 2:
                scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "", 8);
                registry.add(scoreLabel);
                addSlot(34, 150, -1);
                addSlot(25, 50, -1);
                setHidden(25, true);
                break;
        }
        // The text the prompt shows.
        popupText = textId;
        // afterIntro is set by the game intros, so only the first screen after one gets slot 40. Later
        // screens get slot 4 + animMode.
        if (afterIntro)
        {
            afterIntro = false;
            addSlot(40, 150, -1);
        } else {
            addSlot(4 + animMode, 150, -1);
        }
        // Passing -1 for leftLabel or rightLabel passes -1 in place of 65 or 66 for that side.
        setSoftKeys(leftLabel, leftLabel == -1 ? -1 : 65, rightLabel, rightLabel == -1 ? -1 : 66);
        setFireAction(leftLabel == -1 ? -1 : 65);
    }

    public final void enterChoiceRoundDialog()
    {
        int dialogGroup = lastScreenId;
        // screens 40..48 share one handler
        if ((lastScreenId >= 40) && (lastScreenId < 49))
        {
            dialogGroup = 40;
        }
        switch (dialogGroup)
        {
            case 50:
                SoundPlayer.play(9, true, 1);
                openPrompt(lastScreenId, 1, (byte) 17, 7, (byte) 7, -1);
                break;
            case 37:
            case 38:
            case 39:
                SoundPlayer.play(12, true, 1);
                openPrompt(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                break;
            case 40:
                SoundPlayer.play(12, true, 1);
                openPrompt(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                break;
            case 53:
                // With 3 cards and no hint shown the screen opens. Otherwise only leftSoftKeyScreen is set
                // and the current screen stays.
                if ((cardCount == 3) && (!hintShown))
                {
                    openPrompt(lastScreenId, 1, (byte) 18, 7, (byte) 7, 1);
                } else {
                    leftSoftKeyScreen = 18;
                }
                break;
            case 54:
            case 51:
                if ((cardCount == 3) && (!hintShown))
                {
                    openPrompt(lastScreenId, 1, (byte) 19, 7, (byte) 7, 1);
                } else {
                    leftSoftKeyScreen = 19;
                }
                break;
            case 52:
                SoundPlayer.play(9, true, 1);
                openPrompt(lastScreenId, 1, (byte) 17, 7, (byte) 7, -1);
                break;
            case 72:
                paused = false;
                SoundPlayer.play(7, true, 1);
                openPrompt(72, 4, (byte) 17, 5, (byte) 7, -1);
                break;
            case 86:
                SoundPlayer.play(9, true, 1);
                openPrompt(lastScreenId, -1, (byte) -1, 8, (byte) 7, 0);
                break;
            case 36:
                openPrompt(lastScreenId, -1, (byte) -1, 7, (byte) 7, 1);
        }
    }

    public final void updateChoiceRoundDialog()
    {
        updatePrompt();
    }


    public static int selectedCard;
    public static int frameTick;
    public static int currentLanguage;
    public static byte savedSoundLevel;
    public static ResourceCache resources;
    public int timerFrame;
    public boolean flawless;
    public byte rightSoftKeyScreen;
    public int leftSoftKeyLabel;
    public int rightSoftKeyLabel;
    private boolean editingSound;
    private boolean editingLanguage;
    private boolean soundChanged;
    private int savedLanguageIndex;
    private int previousSoundLevel;
    public int effectTimer;
    public int effectFrame;
    public static int dialogTextId;

    public final void updatePrompt() {
        // Restores the prompt's soft keys when flag 62 fires, or right after the suspend overlay
        // while not paused.
        if (isSlotFlagged(62) || super.previousState == 31 && !paused) {
            setSoftKeys(leftSoftKeyLabel, leftSoftKeyLabel == -1 ? -1 : 65, rightSoftKeyLabel, rightSoftKeyLabel == -1 ? -1 : 66);
            setFireAction(leftSoftKeyLabel == -1 ? -1 : 65);
        }
        // Keys act only once the popup has shown its text and frozen. Confirm closes the quit
        // popup if one is open, or unfreezes the popup to play its exit, whose end changes the
        // state in performSlotAction.
        if (isSlotHidden((byte) (4 + animMode)) || isSlotHidden((byte) 40)) {
            if (isSlotFlagged(65) || isSlotFlagged(75)) {
                if (paused) {
                    closeQuitPopup();
                    changeState((byte) 7);
                } else if (leftSoftKeyScreen != -1) {
                    setHidden((byte) (4 + animMode), false);
                    setHidden(40, false);
                }
            }
            // The right key opens the quit popup when it leads to state 7 with label 7, goes
            // through loading for state 7 with any other label, and otherwise changes state
            // directly.
            if (isSlotFlagged(66) && rightSoftKeyScreen != -1) {
                if (paused) {
                    closeQuitPopup();
                } else if (rightSoftKeyScreen == 7 && ElementRegistry.softRightLabel == 7) {
                    openQuitPopup();
                } else if (rightSoftKeyScreen == 7) {
                    changeStateViaLoading(rightSoftKeyScreen);
                } else {
                    changeState(rightSoftKeyScreen);
                }
            }
        }
        updateSlots();
    }

    public final void initOptions() {
        // Options screen: the options menu at depth 3. Registry elements 0 and 1 are the arrow
        // images 77 and 78, 2 the sound bar and 3 the language panel; later code reads them by
        // these positions.
        SoundPlayer.play(11, true, 1);
        registry.clear();
        clearAllSlots();
        stopAllTimers();
        activeMenu = optionItems;
        menuIndex = 3;
        soundChanged = true;
        addSlot(41, 100, -1);
        addSlot(1, 75, -1);
        addSlot(4, 150, -1);
        setHidden(4, true);
        UiElement element = null;
        element = builder.createImageItem((short) 0, (short) 0, (short) 77, (byte) 0);
        element.setVisible(false);
        registry.add(element);
        element = builder.createImageItem((short) 0, (short) 0, (short) 78, (byte) 0);
        element.setVisible(false);
        registry.add(element);
        element = builder.createBar(0, 0, 60, 11, (byte) 0, (byte) 2);
        element.progress = (short) (soundLevel * 100);
        element.bounds.centerHorizontally(defaultRect);
        element.bounds.centerVertically(defaultRect);
        element.bounds.offset(0, -14);
        element.setVisible(false);
        registry.add(element);
        element = builder.createPanel(133);
        element.visible = false;
        registry.add(element);
        editingSound = false;
        editingLanguage = false;
        setFireAction(75);
        setSoftKeys(6, 75, 3, 66);
        ElementRegistry.activeLayer = findSlot(1);
        savedLanguageIndex = languageIndex;
        // After a language change, popup 28 is shown once.
        if (Flags.languageChanged) {
            Flags.languageChanged = false;
            openPopup(28, -1, -1, 8, 66);
        }
        // A 15-second timer for flag 76 starts; updateOptions re-arms it every 6 seconds.
        unpauseTimer(createTimer(15000, 76, false));
    }

    public final void updateOptions() {
        if (isSlotFlagged(76)) {
            unpauseTimer(createTimer(6000, 76, false));
        }
        if (!editingSound && !editingLanguage && !paused) {
            setFireAction(75);
            setSoftKeys(6, 75, 3, 66);
        }
        if (!editingSound) {
            // A cancelled sound edit restores the previous level and redraws the bar.
            if (Flags.editCancelled) {
                Flags.editCancelled = false;
                soundLevel = previousSoundLevel;
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
                soundChanged = false;
            }
            // When the level changed, track 11 is restarted.
            if (soundChanged) {
                if (soundLevel != previousSoundLevel) {
                    previousSoundLevel = soundLevel;
                    SoundPlayer.stop();
                    SoundPlayer.play(11, true, 1);
                }
                soundChanged = false;
            }
        }
        if (!paused && editingSound) {
            // While editing the sound, cancel (71) stops editing and hides the arrows; keys 15 and
            // 14 toggle the level between 0 and 1, and the bar shows 0 or 100.
            if (isSlotFlagged(71)) {
                int slot = findSlot(1);
                editingSound = false;
                Flags.editCancelled = true;
                ElementRegistry.elements[2].dirty = true;
                repaintGroup(slot);
                ElementRegistry.elements[0].setVisible(editingSound);
                ElementRegistry.elements[1].setVisible(editingSound);
                return;
            }
            if (isSlotFlagged(15)) {
                if (soundLevel == 0) {
                    soundLevel = 1;
                } else {
                    soundLevel = 0;
                }
                if (soundLevel != previousSoundLevel) {
                    soundChanged = true;
                } else {
                    soundChanged = false;
                }
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
            }
            if (isSlotFlagged(14)) {
                if (soundLevel == 0) {
                    soundLevel = 1;
                } else {
                    soundLevel = 0;
                }
                if (soundLevel != previousSoundLevel) {
                    soundChanged = true;
                } else {
                    soundChanged = false;
                }
                ElementRegistry.elements[2].setProgress(soundLevel * 100 / 1);
            }
        } else if (!paused && editingLanguage) {
            // While editing the language, cancel restores savedLanguageIndex; keys 15 and 14 step
            // languageIndex with wrap over languageCodes.
            if (isSlotFlagged(71)) {
                Flags.editCancelled = true;
                editingLanguage = false;
                languageIndex = savedLanguageIndex;
                ElementRegistry.elements[0].setVisible(editingLanguage);
                ElementRegistry.elements[1].setVisible(editingLanguage);
                ElementRegistry.elements[3].setShowSelector(editingLanguage);
                return;
            }
            if (isSlotFlagged(15)) {
                if (++languageIndex >= languageCodes.length) {
                    languageIndex = 0;
                }
                ElementRegistry.elements[3].invalidate((byte) 56);
            }
            if (isSlotFlagged(14)) {
                if (--languageIndex < 0) {
                    languageIndex = languageCodes.length - 1;
                }
                ElementRegistry.elements[3].invalidate((byte) 56);
            }
        } else if (!paused && isSlotFlagged(66)) {
            changeStateViaLoading((byte) 5);
        } else {
            handleKeys();
        }
        updateSlots();
        // The sound bar shows on entry 0 and the language panel on entry 2 once the strip has
        // stopped.
        if (isSlotHidden((byte) 1) && selectedItem == 0) {
            ElementRegistry.elements[2].setVisible(true);
        } else {
            ElementRegistry.elements[2].setVisible(false);
        }
        if (isSlotHidden((byte) 1) && selectedItem == 2) {
            ElementRegistry.elements[3].setVisible(true);
            ElementRegistry.setActiveLayer(1);
        } else {
            ElementRegistry.elements[3].setVisible(false);
        }
        if (isSlotFlagged(75)) {
            Flags.editCancelled = false;
            // Selection is ignored while popup slot 4 is running.
            if (!isSlotHidden((byte) 4)) {
                return;
            }
            menuChoices[menuIndex] = selectedItem;
            switch (selectedItem) {
                case 0:
                    if (isSlotHidden((byte) 1)) {
                        // Entry 0 toggles sound editing. Starting places the arrows beside the
                        // bar; leaving with a changed level saves it and restarts the current
                        // track if it is playing.
                        editingSound = !editingSound;
                        if (editingSound) {
                            UiElement slider = ElementRegistry.elements[2];
                            ElementRegistry.elements[0].bounds
                                    .moveTo(slider.bounds.right - ElementRegistry.elements[0].bounds.width() - 2,
                                    slider.bounds.top + (slider.bounds.height() - ElementRegistry.elements[0].bounds.height() + 5) / 2);
                            ElementRegistry.elements[1].bounds.moveTo(slider.bounds.left + 2, slider.bounds.top + (slider.bounds.height() - ElementRegistry.elements[0].bounds.height() + 5) / 2);
                            previousSoundLevel = soundLevel;
                            Flags.editCancelled = false;
                        } else if (soundLevel != savedSoundLevel) {
                            savedSoundLevel = (byte) soundLevel;
                            saveData();
                            // restart the current track if it is still playing
                            if (SoundPlayer.player != null && SoundPlayer.player.getState() == Sound.SOUND_PLAYING) {
                                SoundPlayer.stop();
                                SoundPlayer.play(SoundPlayer.currentTrack, true, 1);
                            }
                        }
                        ElementRegistry.elements[0].setVisible(editingSound);
                        ElementRegistry.elements[1].setVisible(editingSound);
                        setFireAction(75);
                        setSoftKeys(6, 75, 3, 71);
                        return;
                    }
                    break;
                case 1:
                    // Entry 1 hides the menu layers and asks popup 25, with confirm 72 wiping the
                    // save in handlePopupKeys.
                    ElementRegistry.hideLayer(41);
                    ElementRegistry.hideLayer(1);
                    openPopup(25, 4, 72, 5, 66);
                    return;
                case 2:
                    if (isSlotHidden((byte) 1)) {
                        // Entry 2 toggles language editing; leaving with a new language opens
                        // popup 27, whose confirm 74 applies it.
                        editingLanguage = !editingLanguage;
                        if (editingLanguage) {
                            UiElement list = ElementRegistry.elements[3];
                            ElementRegistry.elements[0].bounds
                                    .moveTo(42 - ElementRegistry.elements[0].bounds.width() - 10,
                                    list.bounds.top + (list.bounds.height() - ElementRegistry.elements[0].bounds.height() + 3) / 2);
                            ElementRegistry.elements[1].bounds.moveTo(list.bounds.right - 42 + 10, list.bounds.top + (list.bounds.height() - ElementRegistry.elements[0].bounds.height() + 3) / 2);
                            setFireAction(75);
                            setSoftKeys(6, 75, 3, 71);
                        } else if (languageIndex != currentLanguage) {
                            textReplaceFrom = "%";
                            textReplaceTo = languageNames[currentLanguage][languageIndex];
                            openPopup(27, 4, 74, 5, 66);
                        }
                        ElementRegistry.elements[0].setVisible(editingLanguage);
                        ElementRegistry.elements[1].setVisible(editingLanguage);
                        ElementRegistry.elements[3].setShowSelector(editingLanguage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void enterPairsIntro() {
        // Pairs intro: baseState records this state for enterTutorial, and prompt 55 leads to the
        // tutorial with layout 2.
        Flags.continuing = false;
        Flags.quitRequested = false;
        baseState = super.currentState;
        animMode = 0;
        SoundPlayer.play(2, true, 1);
        afterIntro = true;
        openPrompt(55, 1, (byte) 29, 7, (byte) 7, 2);
    }

    public final void updatePairsIntro() {
        // saveFlags bit 2, set by setupBoard, skips to state 23.
        if ((saveFlags & 4) == 0) {
            updatePrompt();
            return;
        }
        changeState((byte) 23);
    }

    public final void enterPairsStart() {
        active = true;
        Flags.quitRequested = false;
        if (!fastMode) {
            // playMode follows score unless fastMode is set, and boardLayout is wrapped into 0..3.
            playMode = score < scoreLimits[0] ? 0 : 1;
        }
        animMode = 0;
        choosingPlayMode = false;
        boardLayout %= 4;
        // continuing is set only by the between-board dialogs (37..48). Without it this is a
        // fresh game: 3 lives and layout 0. With it, a continuation keeps the lives and layout it
        // already has.
        if (!Flags.continuing) {
            SoundPlayer.play(4, true, 1);
            livesLeft = 3;
            boardLayout = 0;
            openPrompt(34, 9, (byte) 24, 7, (byte) 7, -1);
        }
        // setupBoard runs in both cases, so a continuation deals a new board with the kept layout.
        setupBoard();
    }

    public final void updatePairsStart() {
        // After a between-board dialog the flag is consumed here, so the next enterPairsStart counts as
        // a continuation only once.
        if (Flags.continuing) {
            Flags.continuing = false;
            changeState((byte) 24);
            return;
        }
        updatePrompt();
    }

    public final void enterPairsBoard() {
        // Even layouts other than 0 play track 6.
        if ((boardLayout & 1) == 0 && boardLayout != 0) {
            SoundPlayer.play(6, true, 1);
        }
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        scoreLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "" + getTotalScore(), 8);
        registry.add(scoreLabel);
        addSlot(34, 0, -1);
        // Board slot: difficulty 0 uses 28 + playMode; otherwise 28 or 29 in mode 0 and 30 or 31
        // in mode 1, by boardLayout / 2. The countdown uses 'P' timing over pairsLeft.
        if (difficulty == 0) {
            addSlot((byte) (28 + playMode), 100, -1);
        } else if (playMode == 0) {
            addSlot((byte) (28 + (boardLayout >> 1)), 100, -1);
        } else {
            addSlot((byte) (30 + (boardLayout >> 1)), 100, -1);
        }
        addSlot(25, computeFrameTime('P', pairsLeft, playMode, 5000, 15000), -1);
        // The flip slots' positions are set before addSlot, which moveSlot stores at index
        // groupCount. The second flip slot has code 33 and boardId 1033, so findSlot(1033) reaches
        // it.
        moveSlot(33, (short) 330, (short) 30);
        addSlot(33, 1, -1);
        moveSlot(1033, (short) 430, (short) 30);
        addSlot(33, 1, 1033);
        setHidden(33, true);
        setHidden(1033, true);
        allocateFourUnits();
        // Registry order: score label 0, two hidden texts 1 and 2, two effects 3 and 4, turn label
        // 5; updatePairsBoard reads them by these indices.
        UiElement element = builder.createText(0, 0, 1, 1, (byte) 0, 0, 9);
        element.visible = false;
        registry.add(element);
        element = builder.createText(0, 0, 1, 1, (byte) 0, 0, 9);
        element.visible = false;
        registry.add(element);
        registry.add(new Monster(new Rect(0, 0, 1, 1)));
        ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).setColors(255, 16777215);
        registry.add(new Monster(new Rect(0, 0, 1, 1), 50));
        ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).setColors(255, 16777215);
        ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 1]).interval = 20;
        ((Monster) ElementRegistry.elements[ElementRegistry.elementCount - 2]).interval = 20;
        targetLabel = builder.createAnimatedText(new Rect(0, 0, 0, 0), "" + turnLimit, 7);
        registry.add(targetLabel);
        // Slot 37 gets no timer.
        addSlot(37, -1, -1);
        setSoftKeys(6, 65, 7, 66);
        setFireAction(75);
        paused = false;
        flawless = true;
        bonusReady = false;
        allMatched = false;
        mistakeCount = 0;
        unlockPending = false;
    }

    public final void updatePairsBoard() {
        // Flag 64 arriving while paused or input is locked is remembered and re-armed after the
        // quit popup closes.
        if (isSlotFlagged(64) && (paused || Flags.lockInput)) {
            unlockPending = true;
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
                if (unlockPending) {
                    unpauseTimer(createTimer(1000, 64, false));
                    unlockPending = false;
                }
                setSoftKeys(6, 75, 7, 66);
            } else {
                openQuitPopup();
            }
        }
        if (paused && isSlotFlagged(65)) {
            closeQuitPopup();
            // Quitting with 50000 or more caps score at 50000, and fastMode turns on if the other
            // two scores are at their top limits.
            if (!fastMode && score >= 50000) {
                score = 50000;
                if (baseScore >= baseScoreLimits[1] && clearedBlocks >= clearedBlocksLimits[1]) {
                    fastMode = true;
                }
            }
            changeState((byte) 7);
            return;
        }
        if (paused) {
            return;
        }
        if (!Flags.lockInput && !paused) {
            shakeClock();
        }
        if (!Flags.lockInput && !paused) {
            stepUnits();
        }
        // Flag 64: shaking stops and both flip slots play in reverse; finishCardFlip settles the
        // pair when they end.
        if (!paused && isSlotFlagged(64)) {
            removeUnit(null);
            setReversed(33, true);
            setReversed(1033, true);
            setHidden(33, false);
            setHidden(1033, false);
        }
        if (!paused && bonusReady && isSlotFlagged(45)) {
            if (effectFrame == 0) {
                if (soundLevel > 0) {
                    if (SoundPlayer.player == null || SoundPlayer.player.getState() != Sound.SOUND_PLAYING || SoundPlayer.currentTrack != 2 && SoundPlayer.currentTrack != 1 && SoundPlayer.currentTrack != 6) {
                        SoundPlayer.stop();
                    }
                    SoundPlayer.play(14, true, 1);
                }
                // The index is the pair count less pairsLeft. With cardTotal 16 and pairsLeft 2,
                // pointTable[6] is used. Each of the two labels shows half of that entry, one
                // beside each picked card.
                ElementRegistry.elements[1].setText("" + (pointTable[(cardTotal >> 1) - pairsLeft] >> 1));
                ElementRegistry.elements[2].setText("" + (pointTable[(cardTotal >> 1) - pairsLeft] >> 1));
                short[] spritePos = ResourceCache.getSpritePosition(35, 0, 0);
                ElementRegistry.elements[1].bounds.moveTo(ElementRegistry.elementAt(firstPick).bounds.right + spritePos[0], ElementRegistry.elementAt(firstPick).bounds.top + spritePos[1]);
                ElementRegistry.elements[2].bounds.moveTo(ElementRegistry.elementAt(secondPick).bounds.right + spritePos[0], ElementRegistry.elementAt(secondPick).bounds.top + spritePos[1]);
                ElementRegistry.elements[1].setVisible(true);
                ElementRegistry.elements[2].setVisible(true);
                ElementRegistry.elements[3].bounds = new Rect(ElementRegistry.elementAt(firstPick).bounds);
                ElementRegistry.elements[3].bounds.inflate(5, 5);
                ElementRegistry.elements[4].bounds = new Rect(ElementRegistry.elementAt(secondPick).bounds);
                ElementRegistry.elements[4].bounds.inflate(5, 5);
                ((Monster) ElementRegistry.elements[3]).running = true;
                ((Monster) ElementRegistry.elements[3]).idle = false;
                ((Monster) ElementRegistry.elements[4]).running = true;
                ((Monster) ElementRegistry.elements[4]).idle = false;
            } else {
                short[] spritePos = ResourceCache.getSpritePosition(35, effectFrame, 0);
                ElementRegistry.elements[1].moveTo(ElementRegistry.elementAt(firstPick).bounds.right + spritePos[0], ElementRegistry.elementAt(firstPick).bounds.top + spritePos[1]);
                ElementRegistry.elements[2].moveTo(ElementRegistry.elementAt(secondPick).bounds.right + spritePos[0], ElementRegistry.elementAt(secondPick).bounds.top + spritePos[1]);
            }
            // After sprite 35's frames the bonus labels hide and the effect timer stops.
            if (++effectFrame == ResourceCache.getFrameCount(35)) {
                bonusReady = false;
                stopTimer(effectTimer);
                effectTimer = -1;
                ElementRegistry.elements[1].setVisible(false);
                ElementRegistry.elements[2].setVisible(false);
            }
            return;
        }
        // Board cleared: the remaining countdown is drained and the time bonus goes to score;
        // after the popup, flag 59 ends the board.
        if (!paused && allMatched && isSlotFlagged(45)) {
            short[] spritePos = ResourceCache.getSpritePosition(25, 0, 0);
            if (effectFrame == 0) {
                int slotIndex = findSlot(25);
                timerFrame = slotCounters[slotIndex];
                setTimer(slotHandles[slotIndex], 0, 50 + slotIndex, 20);
                unpauseTimer(slotHandles[slotIndex]);
                setSlotModeOne(25);
                int points = 0;
                // Points go to frames left on sprite 25's timer beyond a margin of 2. With 20
                // frames and timerFrame 10, that is 8 frames times timeBonusPerFrame[difficulty]. Zero or
                // fewer frames give no points.
                int extraFrames = ResourceCache.getFrameCount(25) - timerFrame - 2;
                if (extraFrames > 0) {
                    points = extraFrames * timeBonusPerFrame[difficulty];
                }
                ElementRegistry.elements[1].setText("" + points);
                score += points;
                scoreLabel.setValue(getTotalScore());
                short[] pointsPos = ResourceCache.getSpritePosition(35, 0, 0);
                ElementRegistry.elements[1].moveTo(spritePos[0] + pointsPos[0], spritePos[1] + pointsPos[1]);
                ElementRegistry.elements[1].setVisible(true);
            } else {
                short[] pointsPos = ResourceCache.getSpritePosition(35, effectFrame, 0);
                ElementRegistry.elements[1].moveTo(spritePos[0] + pointsPos[0], spritePos[1] + pointsPos[1]);
            }
            if (++effectFrame == ResourceCache.getFrameCount(35)) {
                allMatched = false;
                stopTimer(effectTimer);
                effectTimer = -1;
                ElementRegistry.elements[1].setVisible(false);
                setSlotFlag(59);
            }
        }
        updateSlots();
        // Fire or confirm flips the card under the cursor; keys 15, 14, 12 and 13 move right,
        // left, up and down.
        if (!paused && (isSlotFlagged(75) || isSlotFlagged(65))) {
            selectCard();
        }
        if (!paused && isSlotFlagged(15)) {
            handleDirection('R');
        }
        if (!paused && isSlotFlagged(14)) {
            handleDirection('L');
        }
        if (!paused && isSlotFlagged(12)) {
            handleDirection('U');
        }
        if (!paused && isSlotFlagged(13)) {
            handleDirection('D');
        }
        // end of round: settle lives and pick the next screen
        if (isSlotFlagged(59)) {
            stopTimer(unitTimer);
            unitTimer = -1;
            // Every unmatched pair costs a life; a flawless board gives one back, up to 3.
            livesLeft -= pairsLeft;
            if (pairsLeft > 0) {
                flawless = false;
            }
            if (flawless && livesLeft < 3) {
                livesLeft++;
            }
            // All three final limits reached: fastMode and the finale.
            if (!fastMode && baseScore >= baseScoreLimits[baseScoreLimits.length - 1] && clearedBlocks >= clearedBlocksLimits[clearedBlocksLimits.length - 1] && score >= scoreLimits[scoreLimits.length - 1]) {
                fastMode = true;
                changeState((byte) 33);
                return;
            }
            if (livesLeft < 0) {
                // No lives left: game over with endReason 3.
                endReason = 3;
                changeState((byte) 32);
                return;
            }
            // The pairs warning: score at its final limit but another score short, shown once or
            // again on layout 3.
            if (!fastMode && score >= scoreLimits[scoreLimits.length - 1] && (!pairsWarningShown || pairsWarningShown && boardLayout == 3)
                    && (clearedBlocks < clearedBlocksLimits[clearedBlocksLimits.length - 1] || baseScore < baseScoreLimits[baseScoreLimits.length - 1])) {
                pairsWarningShown = true;
                dialogTextId = 86;
                String requirements = "";
                if (clearedBlocks < clearedBlocksLimits[clearedBlocksLimits.length - 1]) {
                    requirements = requirements + ResourceCache.getText(88) + ", ";
                }
                if (baseScore < baseScoreLimits[baseScoreLimits.length - 1]) {
                    requirements = requirements + ResourceCache.getText(90) + ", ";
                }
                String message = requirements.substring(0, requirements.lastIndexOf(44));
                if (message.lastIndexOf(44) != -1) {
                    message = message.substring(0, message.lastIndexOf(44)) + " " + ResourceCache.getText(69)
                            + message.substring(message.lastIndexOf(44) + 1);
                }
                textReplaceFrom = "%";
                textReplaceTo = message;
                changeState((byte) 30);
                return;
            }
            // This matches the threshold used in enterPairsStart. playMode only goes from 0 to 1
            // here, once per game.
            if (!fastMode && score >= scoreLimits[0] && playMode == 0) {
                playMode = 1;
                dialogTextId = 56;
                changeState((byte) 30);
                return;
            }
            // Layouts run 0..3. After the fourth board the count reaches 4 and dialog 58 is shown.
            // enterPairsStart then wraps it with the modulo.
            boardLayout++;
            if (boardLayout < 4) {
                if (!flawless) {
                    animMode = 1;
                    // flawless is false only after a round with pairsLeft >= 1, so the id starts
                    // at 37. For example, one miss and no mistakes gives 37, and two misses give
                    // 38.
                    dialogTextId = 37 + mistakeCount + pairsLeft - 1;
                    changeState((byte) 30);
                    return;
                }
                animMode = 0;
                // A flawless board shows a random dialog from 40 to 48.
                dialogTextId = 40 + (Randomizer.next() & 0xffff) % 9;
                changeState((byte) 30);
                return;
            }
            // After layout 3, dialog 58 follows.
            dialogTextId = 58;
            changeState((byte) 30);
            return;
        }
    }

    public final void handleRestart() {
        // Resets boardLayout to 0 when flag 17 arrives while popup slot 4 is frozen, then runs the
        // prompt.
        if (isSlotHidden((byte) 4) && isSlotFlagged(17)) {
            boardLayout = 0;
        }
        updatePrompt();
    }

    public final void enterPairsRoundDialog() {
        int dialogGroup = dialogTextId;
        // Dialogs 38 and 39 share 37's handler, 40 to 48 share 40's. Every case leads to state 23.
        if (dialogTextId > 37 && dialogTextId <= 39) {
            dialogGroup = 37;
        }
        if (dialogTextId >= 40 && dialogTextId < 49) {
            dialogGroup = 40;
        }
        switch (dialogGroup) {
            case 37:
            case 38:
            case 39:
                // Continue dialogs set Flags.continuing so enterPairsStart keeps lives and layout.
                Flags.continuing = true;
                SoundPlayer.play(12, true, 1);
                openPrompt(dialogTextId, 1, (byte) 23, 7, (byte) 7, 2);
                return;
            case 40:
                Flags.continuing = true;
                SoundPlayer.play(12, true, 1);
                openPrompt(dialogTextId, 1, (byte) 23, 7, (byte) 7, 2);
                return;
            case 56:
                SoundPlayer.play(9, true, 1);
                // Dialog 56 leaves continuing as it is; dialog 58 clears it, so the next start is
                // fresh.
                openPrompt(dialogTextId, 1, (byte) 23, 7, (byte) 7, -1);
                break;
            case 58:
                Flags.continuing = false;
                SoundPlayer.play(9, true, 1);
                openPrompt(dialogTextId, 1, (byte) 23, 7, (byte) 7, -1);
                return;
            case 72:
                SoundPlayer.play(7, true, 1);
                // Game over uses layout -2, which adds no HUD.
                openPrompt(72, 4, (byte) 23, 5, (byte) 7, -2);
                return;
            case 86:
                SoundPlayer.play(9, true, 1);
                openPrompt(dialogTextId, -1, (byte) -1, 8, (byte) 7, 0);
                return;
            default:
                break;
        }
    }

    public final void updatePairsRoundDialog() {
        ElementRegistry.inputLocked = true;
        updatePrompt();
    }

    public final void enterGameOver() {
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        // Track 7 plays only when the display is shown; slot 42 runs with its frames held by
        // gameOverFrameDelays.
        if (Display.getDisplay(CMIDlet.instance).getCurrent().isShown()) {
            SoundPlayer.play(7, true, 1);
        }
        addSlot(42, 200, -1);
        setSoftKeys(91, 65, 7, 66);
        setFireAction(65);
    }



    public static long hiddenSpan = -1L;
    // timer slots: [elapsed (-1 = stopped), deadline, flag, duration, interval]
    private static int[][] slotCells = new int[20][5];
    /**
     * Set by setTimer, cleared by unpauseTimer; a paused timer keeps its elapsed time.
     */
    private static boolean[] timerPaused = new boolean[20];
    /**
     * Marks the timers that pauseTimers paused, so resumeTimers resumes only those.
     */
    private static boolean[] timerPauseMarks = new boolean[20];
    public static int pauseDepth = 0;
    /**
     * High-water mark of timer slots handed out.
     */
    private static int timersUsed;
    private static long lastTickTime;
    private static long frameTime;
    private static int tickSpan;
    private static int tickDelta;

    /**
     * Only its length is used here, to size the font tables.
     */
    public static final int[] fontOffsets = new int[]{3, 0, 0, 2, 2, 0, 0, 0, 0, 0, 5, 3};
    public static final byte FONT_COUNT = (byte)fontOffsets.length; // 12

    /**
     * Frame delays in ms: storyFrameDelays for slot 3, gameOverFrameDelays for 42,
     * finaleFrameDelays for 43.
     */
    public static final int[] storyFrameDelays = new int[]{500, 2500, 2500, 4000, 4000, 1000};
    public static final int[] gameOverFrameDelays = new int[]{500, 2000, 2000, 500, 2000, 2000, 2000, 500, 200};
    public static final int[] finaleFrameDelays = new int[]{500, 2000, 2000, 500, 3000, 500, 200};
    public static final int[] stageCounts = new int[]{82, 93, 115, 125};
    /**
     * Target length per difficulty; the label grows toward it.
     */
    public static final int[] maxLabelLengths = new int[]{7, 15};
    /**
     * Distinct symbols in the pool at tier 0.
     */
    public static final int[] symbolPoolSizes = new int[]{3, 6};

    /**
     * Bonus per correct letter: the first six letters use firstLetterBonus, later ones
     * laterLetterBonus.
     */
    public static final int[] firstLetterBonus = new int[]{210, 360};
    public static final int[] laterLetterBonus = new int[]{180, 330};
    /**
     * Score thresholds per game: index 0 promotes tier, stage or play mode, and the last entry is
     * the final limit.
     */
    public static final int[] baseScoreLimits = new int[]{30000, 70000};
    /**
     * Only the last entries are read: the number of cards dealt and the last round.
     */
    public static final int[] easyTargets = new int[]{3, 4, 5};
    public static final int[] hardTargets = new int[]{5, 6, 7};
    /**
     * Gain per correct pick, by tier.
     */
    public static final int[] easyHitScores = new int[]{310, 340, 370};
    public static final int[] hardHitScores = new int[]{1060, 1240, 1360};
    public static final int[] clearedBlocksLimits = new int[]{20000, 40000};
    /**
     * Time bonus per spare countdown frame, by difficulty.
     */
    public static final int[] timeBonusPerFrame = new int[]{100, 125, 150};

    public static final int[] scoreLimits = new int[]{40000, 100000};

    /**
     * Points per match, indexed by pairs already matched, one entry for each of up to 10 pairs.
     */
    public static final int[] pointTable = new int[]{450, 490, 530, 570, 610, 650, 690, 730, 770, 790};

    /**
     * Set by enterLettersStart and enterChoiceStart and cleared by generateTargetText; it only
     * affects how useLetters changes.
     */
    public static boolean active;

    public static int baseScore;
    public static int clearedBlocks;
    public static int score;
    public static boolean fastMode;
    public static int hintsUsed;

    public static String labelText;
    public static String inputText;
    public static boolean useLetters = true;
    public static byte difficulty;
    public static int labelLength;
    /**
     * Letter attempts left, 3 at most.
     */
    public static int attemptsLeft;
    public static boolean gameOver = false;

    /**
     * typingOrder[k] is the board cell typed k-th.
     */
    public static int[] typingOrder;
    /**
     * Part indices of sprite 26 frame 0 that place each letter cell.
     */
    public static int[] cursorPositions;
    /**
     * Cards shown in the choice game; round n uses the first n.
     */
    public static int[] cardIndices;
    /**
     * Cards on the recall grid.
     */
    public static int[] cardIds;
    /**
     * cardIndices with two or three positions replaced by new cards.
     */
    public static int[] choiceCards;
    /**
     * Shuffled cards for the slideshow at difficulty 1.
     */
    public static int[] cardSlots;
    public static boolean[] cardMatchable;
    /**
     * Choice game lives, 3 at most.
     */
    public static int choiceLivesLeft;
    public static int cardsToFind;
    public static int cardCount;
    public static byte stage;
    public static int roundNumber;
    public static boolean roundFlawless;
    public static boolean hintShown = false;
    public static int[][] cardValues;
    public static short cardTotal;
    public static int boardLayout;
    public static int cursor;
    public static int firstPick;

    public static int turnLimit;
    public static int livesLeft;
    public static int mistakeCount;
    public static boolean selectionPending = false;

    public static int charGap = 1;

    /**
     * FONT_COUNT (12) sizes these tables to match fontOffsets.
     */
    public static final int[] fontHeights = new int[FONT_COUNT];
    public static final int[] fontSpaceWidths = new int[FONT_COUNT];
    public static final int[] fontCharSpacings = new int[FONT_COUNT];
    public static final int[] fontLineSpacings = new int[FONT_COUNT];
    /**
     * Position of the character being drawn, used to tighten fonts 10 and 11.
     */
    public static int drawCharIndex = 0;
    public static final Hashtable[] fontGlyphMaps = new Hashtable[FONT_COUNT];
    private static byte[][][] fontGlyphData = new byte[FONT_COUNT][][];
    /**
     * Bit 0 marks the letters game, bit 1 the choice game and bit 2 the pairs game as started;
     * intros skip to their start screen when the bit is set.
     */
    public static byte saveFlags;

    public static int popupText = -1;
    /**
     * A one-shot replacement handed to the next popup text element: every occurrence of the From
     * text is replaced by the To text.
     */
    public static String textReplaceFrom = null;
    public static String textReplaceTo = null;
    public static boolean quitPopupOpen = false;
    public static int lockMask = 0;
    /**
     * While set, addSlot does not run end actions of frozen slots.
     */
    public static boolean skipFlag = true;

    private static final long[] slotFlags = new long[2];
    private static long[] slotFlagsSnapshot = new long[2];
    public static UiElement builder = null;
    public static ElementRegistry registry = null;
    public ResourceCache assetLoader = null;
    /**
     * The full 128 by 160 screen.
     */
    public static final Rect defaultRect = new Rect(0, 0, 128, 160);
    public static final Rect cardClip = new Rect(46, 53, 86, 116);
    public static boolean refreshEveryTick = false;
    public static int refreshCount = 0;
    public static Image boardImage = Image.createImage(128, 160);
    public static Rect topTextRect = new Rect(17, 6, 111, 50);
    public static Rect topRightTextRect = new Rect(59, 5, 124, 50);
    public static Rect gameRect = new Rect(23, 52, 109, 130);
    public static Rect scrollBarRect = new Rect(118, 30, 120, 120);

    /**
     * Which value the mode chooser dialog (text 36) edits.
     */
    public static boolean choosingTier = false;

    public static boolean choosingStage = false;
    public static boolean choosingPlayMode = false;
    /**
     * Warning dialogs already shown; loadStats pre-sets them for limits already met.
     */
    public static boolean letterWarningShown = false;
    public static boolean choiceWarningShown = false;
    public static boolean pairsWarningShown = false;

    public static final void updateTimers() {
        lastTickTime = frameTime;
        frameTime = System.currentTimeMillis();
        // A pending hiddenSpan is subtracted from this tick's span once and then cleared. For
        // example, frames 1000 ms apart with hiddenSpan 900 give a 100 ms span.
        if (hiddenSpan != -1L) {
            lastTickTime += hiddenSpan;
            hiddenSpan = -1L;
        }
        tickSpan = (int)TimeUtil.elapsed(frameTime - lastTickTime);

        // Only slots below timersUsed are scanned. That is the high-water mark of slots ever
        // handed out, not the number running.
        for (int index = 0; index < timersUsed; ++index) {
            // Repeating timers advance at most one interval per tick: a 500 ms gap with a 100 ms
            // interval fires once and adds 100.
            if (slotCells[index][4] != 0 && tickSpan > slotCells[index][4]) {
                tickDelta = slotCells[index][4];
            } else {
                tickDelta = tickSpan;
            }

            // skip stopped or paused slots
            if (slotCells[index][0] < 0) continue;
            // timerPaused means paused. setTimer leaves a new slot paused, so it does not advance
            // until it is unpaused.
            if (timerPaused[index]) continue;

            slotCells[index][0] += tickDelta;
            if (slotCells[index][0] < slotCells[index][1]) continue;

            if (0 != slotCells[index][4]) {
                // repeating timer: push the deadline forward by one interval
                slotCells[index][1] += slotCells[index][4];
            } else {
                // A one-shot timer stops after firing.
                slotCells[index][0] = -1;
            }
            // The flag stays set until restoreSlotFlags in tick or a consumer clears it.
            setSlotFlag(slotCells[index][2]);
        }
    }

    /**
     * Stops all 20 slots but keeps timersUsed, so createTimer reuses these slots before growing.
     */
    public static final void clearTimers() {
        for (int s = 0; s < 20; ++s) {
            slotCells[s][0] = -1;
        }
    }

    // allocates a timer slot with the given duration and flag; returns the slot index
    public static final int createTimer(int runtimeMs, int flag, boolean isInterval) {
        int idx = 0;
        int index;
        // Reuses the first stopped slot below timersUsed and grows only when none is free.
        for (index = 0; index < timersUsed; ++index) {
            if (slotCells[index][0] >= 0) continue;
            idx = index;
            break;
        }
        if (index == timersUsed) {
            idx = timersUsed++;
        }
        // Every timer starts paused until unpauseTimer. An interval timer has deadline 0, so it
        // fires on its first running tick and then every interval; a one-shot fires after
        // runtimeMs.
        if (isInterval) {
            setTimer(idx, 0, flag, runtimeMs);
        } else {
            setTimer(idx, runtimeMs, flag, 0);
        }
        return idx;
    }

    public static final int getTimerFlag(int index) {
        return slotCells[index][2];
    }

    public static final void setTimer(int index, int duration, int flag, int interval) {
        slotCells[index][0] = 0;
        slotCells[index][1] = duration;
        slotCells[index][2] = flag;
        slotCells[index][3] = duration;
        slotCells[index][4] = interval;
        timerPaused[index] = true;
    }

    public static final void resetTimer(int index) {
        // Restarts from 0 with the original duration and keeps the paused state.
        slotCells[index][1] = slotCells[index][3];
        slotCells[index][0] = 0;
    }

    public static final void resetTimerIfFlagged(int index, boolean shouldReset) {
        if (!shouldReset) return;
        slotCells[index][1] = slotCells[index][3];
        slotCells[index][0] = 0;
        timerPaused[index] = false;
    }

    public static final void stopTimer(int index) {
        // Elapsed -1 frees the slot for reuse.
        slotCells[index][0] = -1;
    }

    public static final void stopAllTimers() {
        for (int i = 0; i < 20; ++i) {
            slotCells[i][0] = -1;
        }
    }

    // clears the slot's paused flag so it runs again
    public static final void unpauseTimer(int index) {
        timerPaused[index] = false;
    }

    /**
     * pauseDepth is a nesting depth, and only the outermost call marks slots. Each call must be
     * matched by one resumeTimers.
     */
    public static final void pauseTimers() {
        if (pauseDepth == 0) {
            for (int index = 0; index < timersUsed; ++index) {
                // Only timers with these flags are paused; timers with any other flag keep
                // running.
                switch (slotCells[index][2]) {
                    case 58:
                    case 59:
                    case 62:
                    case 64:
                    case 77:
                    case 78:
                    case 79:
                    case 80: {
                        // Already paused timers are not marked, so resumeTimers does not start
                        // them.
                        if (timerPaused[index]) break;
                        timerPauseMarks[index] = true;
                        timerPaused[index] = true;
                    }
                }
            }
        }
        ++pauseDepth;
    }

    public static final void resumeTimers() {
        --pauseDepth;
        if (pauseDepth == 0) {
            for (int index = 0; index < timersUsed; ++index) {
                if (!timerPauseMarks[index]) continue;
                timerPaused[index] = false;
                timerPauseMarks[index] = false;
            }
        }
    }

    public static final void loadStats() {
        // Copies the saved values into the live scores and language.
        clearedBlocks = savedClearedBlocks;
        baseScore = savedBaseScore;
        score = savedScore;
        languageIndex = currentLanguage;
        hintsUsed = savedHintsUsed;
        if (baseScore >= baseScoreLimits[baseScoreLimits.length - 1]) {
            letterWarningShown = true;
        }
        if (clearedBlocks >= clearedBlocksLimits[clearedBlocksLimits.length - 1]) {
            choiceWarningShown = true;
        }
        if (score >= scoreLimits[scoreLimits.length - 1]) {
            pairsWarningShown = true;
        }
        // fastMode is on when all three top limits are met.
        if (baseScore >= baseScoreLimits[1] && clearedBlocks >= clearedBlocksLimits[1] && score >= scoreLimits[1]) {
            fastMode = true;
        } else {
            fastMode = false;
        }
    }

    /**
     * The language is not written back to currentLanguage here.
     */
    public static final void saveStats() {
        savedBaseScore = baseScore;
        savedClearedBlocks = clearedBlocks;
        savedScore = score;
        savedHintsUsed = hintsUsed;
    }

    public static final void generateTargetText() {
        // Only when active at difficulty 1 does the symbol set alternate between letters and
        // digits. Otherwise it is digits.
        if (active && difficulty == 1) {
            useLetters = !useLetters;
        } else {
            useLetters = false;
        }

        // Marks the letters game as started.
        saveFlags |= 1;
        labelText = "";
        String alphabet = useLetters ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "0123456789";
        Random rng = new Random();
        String alphabet_selected = "";

        // The pool is the whole alphabet, or symbolPoolSizes[difficulty] distinct symbols (3 or 6). The
        // run rule below needs at least two symbols in the pool.
        if (tier == 1) {
            alphabet_selected = new String(alphabet);
        } else {
            // difficulty indexes the two-element symbolPoolSizes and maxLabelLengths, so it must be 0 or 1
            // here.
            for (int v = 0; v < symbolPoolSizes[difficulty]; ++v) {
                while (true) {
                    int r = (rng.nextInt() & 0xFFFF) % alphabet.length();
                    if ((alphabet_selected.length() == 0 || alphabet_selected.indexOf(alphabet.charAt(r)) == -1)) {
                        alphabet_selected = new StringBuffer().append(alphabet_selected).append(alphabet.charAt(r)).toString();
                        break;
                    }
                }
            }
        }

        // no symbol may appear three times in a row
        for (int j = 0; j < maxLabelLengths[difficulty]; ++j) {
            while (true) {
                // At j of 2 or more, a symbol equal to both previous ones is drawn again: after
                // "77" a third 7 is rejected.
                int r = (rng.nextInt() & 0xFFFF) % alphabet_selected.length();
                if (j < 2 || labelText.charAt(j - 1) != alphabet_selected.charAt(r) || labelText.charAt(j - 2) != alphabet_selected.charAt(r)) {
                    labelText = new StringBuffer().append(labelText).append(alphabet_selected.charAt(r)).toString();
                    break;
                }
            }
        }

        // The label starts with 2 letters, and attempts reset to 3.
        labelLength = 2;
        attemptsLeft = 3;
        active = false;
        fillCellPositions();
    }

    /**
     * Length 2 gives 6 and longer labels add one per character, e.g. 5 gives 9. At difficulty 2
     * or above, lengths 6 and up jump to 27.
     */
    public static final byte letterBoardId() {
        switch (labelLength) {
            case 2: {
                return 6;
            }
            default: {
                if (difficulty >= 2 && labelLength >= 6) {
                    return 27;
                }
                return (byte)(6 + labelLength - 2);
            }
        }
    }

    /**
     * Builds typingOrder as a permutation of 0 to n-1. About percentage% of it is random and the rest
     * is in ascending order, e.g. n 10 at 25% gives 2 random entries.
     */
    public static final void shuffleTypingOrder(int n, int percentage) {
        int i;
        int j;
        typingOrder = new int[n];
        boolean[] taken = new boolean[n];
        for (i = 0; i < typingOrder.length; ++i) {
            typingOrder[i] = -1;
            taken[i] = false;
        }
        int randomCount = n * percentage / 100;
        if (randomCount == 0 && percentage != 0) {
            randomCount = 1;
        }
        Random rng = new Random();
        // Random phase: cell j gets letter i, with i different from j and both unused.
        while (randomCount > 0) {
            i = (rng.nextInt() & 0xFFFF) % n;
            j = (rng.nextInt() & 0xFFFF) % n;
            if (typingOrder[j] != -1 || taken[i] || i == j) continue;
            typingOrder[j] = i;
            taken[i] = true;
            --randomCount;
        }
        // The remaining cells take the smallest unused values in order: n 4 with typingOrder[2] =
        // 0 gives {1, 2, 0, 3}.
        i = 0;
        j = 0;
        while (i < typingOrder.length) {
            if (typingOrder[i] != -1) {
                ++i;
                continue;
            }
            while (j < typingOrder.length && taken[j]) {
                ++j;
            }
            if (i >= typingOrder.length) break;
            typingOrder[i++] = j++;
        }
    }

    public static final void fillCellPositions() {
        boolean upperHalf;
        int k;
        Random rng = new Random();
        // The first five letters use parts 10 to 14.
        cursorPositions = new int[maxLabelLengths[difficulty]];
        for (int i = 0; i < 5; ++i) {
            cursorPositions[i] = i + 10;
        }
        // A random permutation of 0 to 4 follows; taken is then reused to hold a flag per entry,
        // with entry 2 forced true and 0 forced false.
        int[] indices = new int[5];
        boolean[] taken = new boolean[5];
        for (int v = 0; v < 5; ++v) {
            int j;
            while (taken[j = (rng.nextInt() & 0xFFFF) % 5]) {
            }
            indices[v] = j;
            taken[j] = true;
        }
        for (int i2 = 0; i2 < 5; ++i2) {
            upperHalf = (rng.nextInt() & 0xFFFF) % 2 != 0;
            if (indices[i2] == 2) {
                upperHalf = true;
            }
            if (indices[i2] == 0) {
                upperHalf = false;
            }
            taken[i2] = upperHalf;
        }
        k = 5;
        // Each entry adds two positions: a set flag gives index + 5 and index, a clear flag index
        // + 15 and index + 20. The method stops at maxLabelLengths[difficulty].
        for (int m = 0; m < 5; ++m) {
            if (k == maxLabelLengths[difficulty]) return;
            cursorPositions[k++] = taken[m] ? indices[m] + 5 : indices[m] + 15;
            if (k == maxLabelLengths[difficulty]) return;
            cursorPositions[k++] = taken[m] ? indices[m] : indices[m] + 20;
        }
    }

    public static final void startStage() {
        // Deals and resets to round 3 with 3 lives and 3 cards.
        if (difficulty == 0) {
            Toolkit.generateCardSequence();
        } else {
            Toolkit.generateChoiceCards();
        }
        roundNumber = 3;
        choiceLivesLeft = 3;
        cardCount = roundNumber;
        roundFlawless = true;
    }

    public static final void generateCardSequence() {
        Random rng = new Random();
        // Marks the choice game as started.
        saveFlags = (byte)(saveFlags | 2);
        // Deals five distinct cards from 0 to 24.
        cardIndices = new int[easyTargets[easyTargets.length - 1]];
        for (int n = 0; n < cardIndices.length; ++n) {
            int cardIdx;
            while (true) {
                cardIdx = (rng.nextInt() & 0xFFFF) % 25;
                if (n == 0) break;
                boolean found = false;
                for (int m = 0; m < n; ++m) {
                    if (cardIdx != cardIndices[m]) continue;
                    found = true;
                    break;
                }
                if (!found) break;
            }
            cardIndices[n] = cardIdx;
        }
        if (!fastMode && clearedBlocks >= clearedBlocksLimits[difficulty]) {
            stage = 1;
        }
    }

    public static final void generateChoiceCards() {
        Random rng = new Random();
        saveFlags = (byte)(saveFlags | 2);
        // Crossing clearedBlocksLimits at this difficulty moves to stage 1.
        if (!fastMode && clearedBlocks >= clearedBlocksLimits[difficulty]) {
            stage = 1;
        }
        // Deals seven distinct cards, then copies them into choiceCards with two or three
        // positions replaced by unused cards: stage 0 replaces one of 0-1 and one of 2-3, later
        // stages one of 0-1 and both 2 and 3.
        cardIndices = new int[hardTargets[hardTargets.length - 1]];
        boolean[] taken = new boolean[25];
        for (int i = 0; i < cardIndices.length; ++i) {
            int idx;
            while (taken[idx = (rng.nextInt() & 0xFFFF) % 25]) {
            }
            cardIndices[i] = idx;
            taken[idx] = true;
        }
        int[] replacedPositions = null;
        switch (stage) {
            case 0: {
                replacedPositions = new int[2];
                replacedPositions[0] = (rng.nextInt() & 0xFFFF) % 2;
                replacedPositions[1] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                break;
            }
            default: {
                replacedPositions = new int[3];
                replacedPositions[0] = (rng.nextInt() & 0xFFFF) % 2;
                replacedPositions[1] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                do {
                    replacedPositions[2] = 2 + (rng.nextInt() & 0xFFFF) % 2;
                } while (replacedPositions[2] == replacedPositions[1]);
            }
        }
        for (int k = 0; k < replacedPositions.length; ++k) {
            System.out.print(new StringBuffer().append(replacedPositions[k]).append(" ").toString());
        }
        System.out.println("");
        choiceCards = new int[hardTargets[hardTargets.length - 1]];
        for (int m = 0; m < choiceCards.length; ++m) {
            choiceCards[m] = cardIndices[m];
        }
        for (int k2 = 0; k2 < replacedPositions.length; ++k2) {
            int idx;
            while (taken[idx = (rng.nextInt() & 0xFFFF) % 25]) {
            }
            choiceCards[replacedPositions[k2]] = idx;
            taken[idx] = true;
        }
    }

    public static final void buildDeckOrder() {
        cardSlots = new int[cardCount];
        Random rng = new Random();
        boolean[] taken = new boolean[cardCount];
        for (int i = 0; i < cardCount; ++i) {
            int pick;
            while (taken[pick = (rng.nextInt() & 0xFFFF) % cardCount]) {
            }
            // While restartAllowed is still set the originals are shown; once cleared, the
            // choiceCards version is shown.
            cardSlots[i] = restartAllowed ? cardIndices[pick] : choiceCards[pick];
            taken[pick] = true;
        }
    }

    public static final void buildGrid() {
        // cardsToFind is cardCount at difficulty 0 and singleCount otherwise.
        if (difficulty == 0) {
            Toolkit.cardsToFind = Toolkit.cardCount;
            Toolkit.fillGridWithCards();
        } else {
            Toolkit.shuffleItems();
            Toolkit.cardsToFind = singleCount;
        }
    }

    // fills the card grid: first places real card indices, then fills blanks.
    public static final void fillGridWithCards() {
        // cardCount * (stage + 2) cells: 3 cards at stage 0 give 6 cells. Fillers are distinct and
        // never from cardIndices.
        int totalCards = Toolkit.cardCount * (Toolkit.stage + 2);
        cardIds = new int[totalCards];
        Toolkit.itemUsed = new boolean[totalCards];
        for (int n = 0; n < cardIds.length; ++n) {
            cardIds[n] = -1;
            Toolkit.itemUsed[n] = false;
        }
        Random rng = new Random();
        for (int m = 0; m < Toolkit.cardCount; ++m) {
            int slot;
            while (cardIds[slot = (rng.nextInt() & 0xFFFF) % cardIds.length] != -1) {
            }
            cardIds[slot] = cardIndices[m];
        }
        for (int n2 = 0; n2 < cardIds.length; ++n2) {
            if (cardIds[n2] != -1) continue;
            int candidate;
            while (true) {
                candidate = (rng.nextInt() & 0xFFFF) % 25;
                boolean found = false;
                for (int k = 0; k < cardIndices.length; ++k) {
                    if (cardIndices[k] != candidate) continue;
                    found = true;
                    break;
                }
                if (!found) {
                    for (int l = 0; l < n2; ++l) {
                        if (cardIds[l] == candidate) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) break;
            }
            cardIds[n2] = candidate;
        }
    }




    /**
     * Menu text ids; the entry 94 appears only in the linked menu.
     */
    public int[] mainMenuItems = new int[]{12, 15, 16, 14, 13};
    public int[] mainMenuLinkItems = new int[]{12, 15, 16, 14, 94, 13};
    public int[] gameMenuItems = new int[]{18, 19, 17};
    public int[] optionItems = new int[]{20, 21, 22};
    /**
     * Remembered selection per menu depth.
     */
    public int[] menuChoices = new int[4];
    public int menuIndex;
    public int[] activeMenu = null;
    public int selectedItem;
    /**
     * True while a popup or the quit popup is open.
     */
    public static boolean paused;
    /**
     * State of the last intro, read by enterTutorial.
     */
    public byte baseState;
    public static final String[][] buttonLabels = new String[][]{{"SELECT", "SELECC.", "CHOISIR"}, {"START", "INICIO", "JOUER"}};
    public static final String[] languageCodes = new String[]{"EN", "ES", "FR"};
    /**
     * languageNames[current][target] is the target's name written in the current language.
     */
    public static final String[][] languageNames = new String[][]{{"", "Spanish", "French"}, {"ingl\u00e9s", "", "franc\u00e9s"},
            {"anglais", "espagnol", ""}};

    public static int languageIndex = 1;
    public static boolean languageFocused = true;
    public UiElement scoreLabel;
    public static UiElement targetLabel = null;
    public static int[][] pathTable;
    public static int pathLength;
    private byte dialogLeftLabel;
    private byte dialogRightLabel;
    private byte dialogConfirmState;
    private byte dialogCancelState;
    public static int scrollTextId;
    public static boolean imageReady;
    /**
     * Mode chooser row, 0 to 3.
     */
    public static int optionIndex = 0;
    public UiElement[] cardStack;
    private int bonusTextFrame;
    private boolean inputRefreshPending;
    private boolean steppedBack;
    public static int letterScreenId = -1;
    private int revealTimer;
    private int[] digits;
    private boolean animatingLetters;
    private int flashCount;
    public static Image fadeImage;
    public int shownCardIndex;
    /**
     * 0 idle, 1 backward, 2 forward.
     */
    public int browseDirection;
    /**
     * Allows one slideshow replay per round.
     */
    public static boolean restartAllowed;
    public int pickAnimTimer;
    public int animStep;
    public boolean pickAnimating;
    public boolean pickCorrect;

    public UiElement pickedCard;
    public byte leftSoftKeyScreen;
    public boolean afterIntro;
    public static int lastScreenId = -1;


    public boolean bonusReady;
    public boolean allMatched;
    public boolean unlockPending;
    public int clockShakeTimer;
    /**
     * Shake phase of the countdown clock, -1 before shaking.
     */
    public int clockShakePhase;
    /**
     * Elements made to shake by stepUnits, with their rest positions.
     */
    public UiElement[] units;
    public short[][] unitOrigins;
    public int unitPhase;
    public int unitTimer;
    public int barOffset;
    public int barPercent;
    public int loadStep;

    /**
     * 0 or 1 in this code.
     */
    public static int soundLevel = 1;
    public boolean skipRequested;

    // Game state and flow controller: drives the menus, options, loading and dialog screens.


    public static int[] stageValues;
    public static int[] stageLimits;
    public int popupConfirmAction;
    public int popupCancelAction;
    public int loadProgress;
    public int loadTotal;
    public static String linkUrl;
    public int menuTop;
    private boolean progressReset;

    // Saves the current soft-key setup on a stack of at most five entries.
    public static final void pushSoftKeys() {
        if (ElementRegistry.leftLabelStack == null) {
            ElementRegistry.leftLabelStack = new int[5];
            ElementRegistry.rightLabelStack = new int[5];
            ElementRegistry.leftActionStack = new int[5];
            ElementRegistry.rightActionStack = new int[5];
            ElementRegistry.fireActionStack = new int[5];
            ElementRegistry.stackTop = -1;
        }
        // At five entries the top entry is overwritten.
        if (ElementRegistry.stackTop < 4) {
            ElementRegistry.stackTop++;
        }
        ElementRegistry.leftLabelStack[ElementRegistry.stackTop] = ElementRegistry.softLeftLabel;
        ElementRegistry.rightLabelStack[ElementRegistry.stackTop] = ElementRegistry.softRightLabel;
        ElementRegistry.leftActionStack[ElementRegistry.stackTop] = ElementRegistry.softLeftAction;
        ElementRegistry.rightActionStack[ElementRegistry.stackTop] = ElementRegistry.softRightAction;
        ElementRegistry.fireActionStack[ElementRegistry.stackTop] = ElementRegistry.fireAction;
    }

    public final void popSoftKeys() {
        // Restores the soft keys saved by the latest pushSoftKeys and drops that entry, so each
        // openPopup must be matched by exactly one pop.
        setSoftKeys(ElementRegistry.leftLabelStack[ElementRegistry.stackTop], ElementRegistry.leftActionStack[ElementRegistry.stackTop],
                ElementRegistry.rightLabelStack[ElementRegistry.stackTop], ElementRegistry.rightActionStack[ElementRegistry.stackTop]);
        setFireAction(ElementRegistry.fireActionStack[ElementRegistry.stackTop--]);
    }

    public final void handleKeys() {
        // Menu keys: 15 rotates the menu strip one way and 14 the other; in the game menu, back
        // returns to the main menu.
        if (!paused) {
            if (isSlotFlagged(15)) { setReversed(1, true); setHidden(1, false); }
            if (isSlotFlagged(14)) { setReversed(1, false); setHidden(1, false); }
            if (super.currentState == 7 && isSlotFlagged(66)) { changeStateViaLoading((byte) 5); return; }
        } else {
            // While paused, popup keys are handled and fire is cleared so it does not also select.
            handlePopupKeys();
            clearSlotFlag(75);
        }
    }

    public final void handlePopupKeys() {
        // Input is ignored while a slot for popup 4 + animMode exists and its flag is not yet
        // set.
        if (findSlot(4 + animMode) != -10 && !isSlotHidden((byte) (4 + animMode))) return;
        if (isSlotFlagged(popupConfirmAction) || isSlotFlagged(75)) {
            paused = false;
            // In mode 5 the saved soft keys are left on the stack; the cancel path there calls
            // closeQuitPopup instead of popSoftKeys.
            if (super.currentState != 5) popSoftKeys();
            setHidden(4 + animMode, false);
            animMode = 0;
            switch (super.currentState) {
                case 5: saveStats(); saveData(); ElementRegistry.quitConfirmed = true; break;
                case 26:
                    // Confirming a reset wipes the save and opens a second notice with only a
                    // right key (8 → 65); progressReset makes enterGameMenu list what is still
                    // missing afterwards.
                    if (popupConfirmAction == 72) {
                        progressReset = true;
                        resetSaveData(); loadStats(); saveData();
                        letterWarningShown = false; choiceWarningShown = false; pairsWarningShown = false;
                        openPopup(26, -1, -1, 8, 65);
                    } else if (popupConfirmAction == 74) {
                        if (languageIndex != currentLanguage) { Flags.languageChanged = true; currentLanguage = languageIndex; saveData(); assetLoader.setLanguage(languageIndex); }
                        changeStateViaLoading((byte) 26); return;
                    }
                    break;
            }
            // The consumed flag is cleared for the rest of the tick.
            clearSlotFlag(popupConfirmAction);
        } else if (isSlotFlagged(popupCancelAction)) {
            paused = false;
            setHidden(4 + animMode, false);
            animMode = 0;
            switch (super.currentState) {
                case 5: closeQuitPopup(); break;
                case 26: popSoftKeys(); languageIndex = savedLanguageIndex; ElementRegistry.elements[3].invalidate((byte) 56); break;
                default: popSoftKeys();
            }
            clearSlotFlag(popupCancelAction);
        }
    }

    public final void openPopup(int textId, int leftLabel, int popupConfirmAction, int rightLabel, int popupCancelAction) {
        // Pauses, pushes the soft keys, stores the confirm and cancel flags and unfreezes popup
        // slot 4, which fills its text at frame 5.
        paused = true;
        pushSoftKeys();
        this.popupConfirmAction = popupConfirmAction;
        this.popupCancelAction = popupCancelAction;
        popupText = textId;
        setSoftKeys(leftLabel, popupConfirmAction, rightLabel, popupCancelAction);
        // Fire is bound to 75, which handlePopupKeys accepts as confirm; a popup without a left
        // label gets no fire action.
        if (leftLabel != -1) setFireAction(75); else setFireAction(-1);
        setHidden(4, false);
    }

    public final void enterLoadingScreen() {
        registry.clear();
        // Loads stats and sets loadTotal for the bar.
        ResourceCache.loadSection((byte) 3);
        loadStats();
        loadTotal = 5 * (ResourceCache.selectAllIndices(-1) + ResourceCache.totalCounts[2]) + 99 - 65;
        addSlot(0, 0, -1);
        // The bar, image 98, is tracked and its left edge stored in barOffset.
        UiElement.globalClip = new Rect(36, 132, 92, 142);
        for (int i = 0; i < ElementRegistry.layerCounts[0]; i++) {
            if (ElementRegistry.layers[0][i].imageIndex == 98) {
                registry.track(0, i);
                ElementRegistry.layers[0][i].selected = true;
                barOffset = ElementRegistry.layers[0][i].bounds.left;
            }
        }
        // Flags.hasLink comes from the "Link" application property.
        linkUrl = CMIDlet.instance.getAppProperty("Link");
        Flags.hasLink = linkUrl != null;
    }

    public final void updateProgress() {
        // The bar moves from barOffset toward x 28: barOffset 8 at 50% gives 18.
        if (ResourceCache.preloadNext()) {
            UiElement bar = ElementRegistry.elementAt(0);
            loadProgress += 5;
            barPercent = loadProgress * 100 / loadTotal;
            bar.moveTo((28 - barOffset) * barPercent / 100 + barOffset, bar.bounds.top);
        } else if (ResourceCache.hasRemaining(2)) {
            UiElement bar = ElementRegistry.elementAt(0);
            ResourceCache.loadSection((byte) 2);
            loadProgress++;
            barPercent = loadProgress * 100 / loadTotal;
            bar.moveTo((28 - barOffset) * barPercent / 100 + barOffset, bar.bounds.top);
        } else {
            // At the end, section 0 is loaded and the main menu or the logo follows.
            ResourceCache.loadSection((byte) 0);
            if (Flags.resumeRequested || Flags.restoreRequested) { ResourceCache.loadImage(13, 0); changeState((byte) 5); }
            else changeState((byte) 3);
            ElementRegistry.loading = false;
        }
    }

    public final void enterSetupScreen() {
        Flags.suspended = Flags.resumeRequested = Flags.restoreRequested = false;
        ElementRegistry.screenRebuilt = true;
        // Loads section 1 until it returns 13, then images and the record store.
        while (ResourceCache.loadSection((byte) 1) != 13) {}
        ResourceCache.loadImage(98, 0);
        ResourceCache.loadImage(77, 0);
        ResourceCache.loadImage(78, 0);
        ResourceCache.loadImage(127, 0);
        ResourceCache.loadImage(128, 0);
        ResourceCache.loadImage(138, 0);
        ResourceCache.loadImage(139, 0);
        ResourceCache.loadImage(137, 0);
        ResourceCache.loadImage(168, 0);
        ResourceCache.loadImage(135, 0);
        ResourceCache.loadImage(136, 0);
        ResourceCache.loadImage(167, 0);
        ResourceCache.loadImage(162, 0);
        registry.clear();
        clearAllSlots();
        openRecordStore();
        soundLevel = savedSoundLevel;
        languageIndex = currentLanguage;
        // Registry order: language panel 0, sound bar 1, arrows 2 and 3, header 4, footer 5;
        // updateSetupOptions reads them by these indices.
        UiElement selector;
        (selector = builder.createPanel(menuTop)).showSelector = true;
        registry.add(selector);
        registry.setFocus(0);
        UiElement soundBar;
        (soundBar = builder.createBar(0, 0, 20, 11, (byte) 0, (byte) 2)).bounds.centerHorizontally(defaultRect);
        soundBar.setProgress(soundLevel * 100 / 1);
        soundBar.bounds.offset(0, menuTop + 20);
        registry.add(soundBar);
        UiElement leftArrow = builder.createImageItem((short) 0, (short) 0, (short) 77, (byte) 0); registry.add(leftArrow);
        UiElement rightArrow = builder.createImageItem((short) 0, (short) 0, (short) 78, (byte) 0); registry.add(rightArrow);
        UiElement header;
        (header = builder.createImageItem((short) 0, (short) 0, (short) 127, (byte) 0)).bounds.centerHorizontally(defaultRect);
        header.bounds.offset(0, menuTop - header.bounds.height() - 2);
        registry.add(header);
        UiElement footer;
        (footer = builder.createImageItem((short) 0, (short) 0, (short) 128, (byte) 0)).bounds.centerHorizontally(defaultRect);
        footer.moveBy(0, menuTop + 38 + 2 + 3);
        registry.add(footer);
        ElementRegistry.refresh = true;
        setSoftKeys(6, 18, -1, -1);
        setFireAction(18);
    }

    public final void updateSetupOptions() {
        ElementRegistry.screenRebuilt = false;
        // Confirm on the language row moves focus to sound; on the sound row it applies language
        // and sound, saves and goes to the loading screen.
        if (isSlotFlagged(18)) {
            if (languageFocused) {
                moveSlotFlag(18, 13);
            } else {
                assetLoader.setLanguage(languageIndex);
                ResourceCache.images[162] = null;
                System.gc();
                currentLanguage = languageIndex;
                savedSoundLevel = (byte) soundLevel;
                saveData();
                changeState((byte) 2);
                ElementRegistry.loading = true;
            }
        }
        System.out.println("LanguageorSound: " + languageFocused);
        // Keys 15 and 14 change the language or toggle sound; keys 12 and 13 switch focus.
        if (languageFocused) {
            if (isSlotFlagged(15)) {
                if (++languageIndex >= languageCodes.length) languageIndex = 0;
                ElementRegistry.loading = true; ElementRegistry.elements[0].invalidate((byte) 56);
            }
            if (isSlotFlagged(14)) {
                if (--languageIndex < 0) languageIndex = languageCodes.length - 1;
                ElementRegistry.loading = true; ElementRegistry.elements[0].invalidate((byte) 56);
            }
        } else if (isSlotFlagged(15) || isSlotFlagged(14)) {
            soundLevel = soundLevel == 0 ? 1 : 0;
            ElementRegistry.elements[1].setProgress(soundLevel * 100);
        }
        if (isSlotFlagged(13) || isSlotFlagged(12)) languageFocused = !languageFocused;
        // The arrows sit beside the focused row.
        ElementRegistry.elements[2].moveTo(30 - ElementRegistry.elements[2].bounds.width() - 2,
            ElementRegistry.elements[languageFocused ? 0 : 1].bounds.top + (ElementRegistry.elements[languageFocused ? 0 : 1].bounds.height() - ElementRegistry.elements[2].bounds.height()) / 2);
        ElementRegistry.elements[3].moveTo(100,
            ElementRegistry.elements[languageFocused ? 0 : 1].bounds.top + (ElementRegistry.elements[languageFocused ? 0 : 1].bounds.height() - ElementRegistry.elements[3].bounds.height()) / 2);
        ElementRegistry.elements[0].dirty = true;
        ElementRegistry.elements[1].dirty = true;
        ElementRegistry.elements[2].dirty = true;
        ElementRegistry.elements[3].dirty = true;
        ElementRegistry.elements[4].dirty = true;
        ElementRegistry.elements[5].dirty = true;
        ElementRegistry.repaint = true;
    }

    public final void startBriefing() {
        // Popup slot 4 shows text 95; its end leads to state 5 through loading. The right key
        // unfreezes it.
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        addSlot(4, 150, -1);
        setHidden(4, false);
        leftSoftKeyScreen = 5;
        popupText = 95;
        setSoftKeys(-1, -1, 3, 66);
    }

    public final void updateBriefing() {
        updateSlots();
        if (isSlotFlagged(66)) setHidden(4, false);
    }

    public final void enterMainMenu() {
        Flags.soundAllowed = false;
        SoundPlayer.reset();
        registry.clear();
        clearAllSlots();
        ResourceCache.resetPending();
        stopAllTimers();
        ResourceCache.unloadUnused(5);
        // The linked menu has six entries, so selectedItem 5 only occurs when hasLink is true.
        activeMenu = Flags.hasLink ? mainMenuLinkItems : mainMenuItems;
        menuIndex = 0;
        addSlot(41, 100, -1);
        addSlot(1, 75, -1);
        UiElement title;
        (title = builder.createImageItem((short) 0, (short) 0, (short) 165, (byte) 0)).bounds.centerHorizontally(defaultRect);
        title.bounds.centerVertically(defaultRect);
        title.bounds.offset(0, -12);
        if (selectedItem == 0) title.setVisible(true); else title.setVisible(false);
        registry.add(title);
        setSoftKeys(6, 75, -1, -1);
        setFireAction(75);
        if (!Flags.resumeRequested) { SoundPlayer.play(11, true, 1); unpauseTimer(createTimer(15000, 76, false)); }
    }

    public final void handleMenuSelect() {
        // A resume request opens the suspend overlay.
        if (Flags.resumeRequested) { changeState((byte) 31); Flags.resumeRequested = false; return; }
        if (isSlotFlagged(76)) { SoundPlayer.play(11, true, 1); unpauseTimer(createTimer(15000, 76, false)); }
        handleKeys();
        updateSlots();
        if (isSlotHidden((byte) 1) && selectedItem == 0) {
            ElementRegistry.elements[0].setVisible(true);
            ElementRegistry.elements[0].bounds.centerHorizontally(defaultRect);
        }
        if (isSlotFlagged(75)) {
            menuChoices[menuIndex] = selectedItem;
            // Entries: 0 game menu, 1 quit popup, 2 and 3 scroll dialogs 59 and 60, 4 the link or
            // options, 5 options.
            switch (selectedItem) {
                case 0: stopAllTimers(); changeState((byte) 7); break;
                case 1: openQuitPopup(); break;
                case 2: stopAllTimers(); openScrollDialog(59, (byte) -1, (byte) -1, (byte) 3, super.currentState); break;
                case 3: stopAllTimers(); openScrollDialog(60, (byte) -1, (byte) -1, (byte) 3, super.currentState); break;
                case 4:
                    if (Flags.hasLink) { changeState((byte) 35); break; }
                    stopAllTimers(); changeState((byte) 26); break;
                case 5: stopAllTimers(); changeState((byte) 26); break;
            }
        }
    }

    public final void enterGameMenu() {
        Flags.soundAllowed = false;
        loadStats();
        registry.clear();
        clearAllSlots();
        ResourceCache.resetPending();
        stopAllTimers();
        ResourceCache.unloadUnused(5);
        if (ResourceCache.images[13] == null) ResourceCache.loadImage(13, 0);
        if (ResourceCache.images[132] == null) ResourceCache.loadImage(132, 0);
        activeMenu = gameMenuItems;
        menuIndex = 2;
        animMode = 0;
        SoundPlayer.play(11, true, 1);
        addSlot(41, 100, -1);
        addSlot(1, 75, -1);
        addSlot(4, 150, -1);
        setHidden(4, true);
        // Element 0 shows the caption for the selected game.
        UiElement label;
        (label = builder.createText(0, 0, 50, fontHeights[10], (byte) 0, 17, 10)).bounds.centerHorizontally(defaultRect);
        label.bounds.centerVertically(defaultRect);
        label.bounds.offset(0, -8);
        label.setVisible(false);
        registry.add(label);
        setSoftKeys(6, 75, 3, 66);
        setFireAction(75);
        // Shown only once after a reset, and only when fastMode is off.
        if (!fastMode && progressReset) {
            progressReset = false;
            String missing = "";
            if (clearedBlocks < clearedBlocksLimits[clearedBlocksLimits.length - 1]) missing = missing + ResourceCache.getText(88) + ", ";
            if (score < scoreLimits[scoreLimits.length - 1]) missing = missing + ResourceCache.getText(89) + ", ";
            if (baseScore < baseScoreLimits[baseScoreLimits.length - 1]) missing = missing + ResourceCache.getText(90) + ", ";
            String message = missing.substring(0, missing.lastIndexOf(','));
            if (message.lastIndexOf(',') != -1)
                message = message.substring(0, message.lastIndexOf(',')) + " " + ResourceCache.getText(69) + message.substring(message.lastIndexOf(',') + 1);
            textReplaceFrom = "%"; textReplaceTo = message;
            openPopup(92, -1, -1, 8, 65);
        }
        unpauseTimer(createTimer(15000, 76, false));
    }

    public final void updateGameMenu() {
        if (isSlotFlagged(76)) { SoundPlayer.play(11, true, 1); unpauseTimer(createTimer(15000, 76, false)); }
        handleKeys();
        updateSlots();
        if (isSlotHidden((byte) 1) && !paused && isSlotHidden((byte) 4)) {
            String caption = "" + ResourceCache.getText(88 + selectedItem);
            // With currentLanguage 1 the caption's first six characters are dropped.
            if (currentLanguage == 1) caption = caption.substring(6);
            ElementRegistry.elements[0].setText(caption);
            ElementRegistry.elements[0].setVisible(true);
            ElementRegistry.elements[0].bounds.centerHorizontally(defaultRect);
        }
        if (isSlotFlagged(75)) {
            menuChoices[menuIndex] = selectedItem;
            // Entry 0 is the choice game, 1 the pairs game, 2 the letters game. fastMode opens the
            // mode chooser; otherwise the intro opens unless the save bit is set, and difficulty 1
            // past limit 0 goes straight to the start.
            switch (selectedItem) {
                case 0:
                    if (fastMode) { stopAllTimers(); SoundPlayer.stop(); choosingStage = true; openScrollDialog(36, (byte) 6, (byte) 17, (byte) 7, (byte) 7); return; }
                    if (difficulty == 1) {
                        if (clearedBlocks >= clearedBlocksLimits[0]) { changeStateViaLoading((byte) 17); return; }
                        SoundPlayer.stop(); stopAllTimers();
                        if ((saveFlags & 2) == 0) changeStateViaLoading((byte) 16); else changeStateViaLoading((byte) 17);
                        return;
                    }
                    SoundPlayer.stop(); stopAllTimers();
                    if ((saveFlags & 2) == 0) changeStateViaLoading((byte) 16); else changeStateViaLoading((byte) 17);
                    return;
                case 1:
                    if (fastMode) { stopAllTimers(); SoundPlayer.stop(); choosingPlayMode = true; openScrollDialog(36, (byte) 6, (byte) 23, (byte) 7, (byte) 7); return; }
                    if (difficulty == 1) {
                        if (score >= scoreLimits[0]) { changeStateViaLoading((byte) 23); return; }
                        SoundPlayer.stop(); stopAllTimers();
                        if ((saveFlags & 4) == 0) changeStateViaLoading((byte) 22); else changeStateViaLoading((byte) 23);
                        return;
                    }
                    SoundPlayer.stop(); stopAllTimers();
                    if ((saveFlags & 4) == 0) changeStateViaLoading((byte) 22); else changeStateViaLoading((byte) 23);
                    return;
                case 2:
                    if (fastMode) { stopAllTimers(); choosingTier = true; openScrollDialog(36, (byte) 6, (byte) 9, (byte) 7, super.currentState); return; }
                    if (difficulty == 1) {
                        if (baseScore >= baseScoreLimits[0]) { changeStateViaLoading((byte) 9); return; }
                        SoundPlayer.stop(); stopAllTimers();
                        if ((saveFlags & 1) == 0) changeStateViaLoading((byte) 8); else changeStateViaLoading((byte) 9);
                        return;
                    }
                    SoundPlayer.stop(); stopAllTimers();
                    if ((saveFlags & 1) == 0) changeStateViaLoading((byte) 8); else changeStateViaLoading((byte) 9);
                    break;
            }
        }
    }

    public final void enterSplash() {
        languageFocused = true;
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        // Track 0 plays if shown; slot 3 runs with its frames held by storyFrameDelays.
        if (!Flags.suspended && Display.getDisplay(CMIDlet.instance).getCurrent().isShown()) {
            SoundPlayer.play(0, true, 1);
        }
        addSlot(3, 500, -1);
        ElementRegistry.splashState = 1;
        setSoftKeys(-2, -1, 91, 66);
        setFireAction(-1);
    }

    public final void updateSplash() {
        if (isSlotFlagged(77)) setHidden(3, false);
        updateSlots();
        // Back or flag 59 goes to the main menu through loading.
        if (isSlotFlagged(66)) { ElementRegistry.splashState = -1; changeStateViaLoading((byte) 5); }
        if (isSlotFlagged(59)) { ElementRegistry.splashState = -1; changeStateViaLoading((byte) 5); }
        ElementRegistry.repaint = true;
    }

    public final void openScrollDialog(int textId, byte dialogLeftLabel, byte dialogConfirmState, byte dialogRightLabel, byte dialogCancelState) {
        // The parameter order differs from the fields: dialogConfirmState is the state after confirm (65),
        // dialogCancelState the state after back (66); -1 keeps the dialog open.
        this.dialogLeftLabel = dialogLeftLabel;
        this.dialogRightLabel = dialogRightLabel;
        this.dialogConfirmState = dialogConfirmState;
        this.dialogCancelState = dialogCancelState;
        scrollTextId = textId;
        changeStateViaLoading((byte) 21);
    }

    public final void showDialog() {
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        Flags.soundAllowed = false; SoundPlayer.stop(); Flags.soundAllowed = true;
        addSlot(2, 0, -1);
        // Text 36 is the mode chooser: no focus, a fade image and registry elements 0 and 1
        // hidden. Other texts take focus to scroll.
        ResourceCache.pendingBounds = new Rect(20, 20, 108, 130);
        UiElement text = builder.createText(0, 0, 160, 100, (byte) 0, scrollTextId, 3);
        if (scrollTextId != 36) text.bounds.centerHorizontally(defaultRect);
        else { text.bounds.centerHorizontally(defaultRect); text.bounds.offset(0, -27); }
        text.bounds.offset(4, -10);
        registry.add(text);
        if (scrollTextId != 36) registry.setFocus(ElementRegistry.elementCount - 1);
        if (scrollTextId == 36) {
            imageReady = true;
            fadeImage = Image.createImage(50, 10);
            Graphics graphics;
            (graphics = fadeImage.getGraphics()).setColor(16644870);
            graphics.fillRect(0, 0, 50, 10);
            ElementRegistry.elementAt(0).setVisible(false); ElementRegistry.elementAt(1).setVisible(false);
        }
        setSoftKeys(dialogLeftLabel, 65, dialogRightLabel, 66);
        if (dialogLeftLabel != -1) setFireAction(65); else setFireAction(-1);
    }

    public final void updateDialog() {
        if (imageReady) { ElementRegistry.refresh = true; imageReady = false; }
        if (scrollTextId != 36) {
            UiElement scrollBar = ElementRegistry.elementAt(1); UiElement content = ElementRegistry.elementAt(0);
            // The scroll bar follows the focused text's scrollPercent.
            scrollBar.setProgress(ElementRegistry.elements[ElementRegistry.focusIndex].scrollPercent);
            content.moveTo(content.bounds.left, scrollBar.bounds.top + scrollBar.progress * (scrollBar.bounds.height() - content.bounds.height()) / 100);
        } else {
            // Keys 13 and 12 cycle optionIndex through 0 to 3: values below 2 give difficulty 0,
            // and parity picks tier, stage or play mode.
            if (isSlotFlagged(13)) optionIndex = (optionIndex + 1) % 4;
            if (isSlotFlagged(12)) { optionIndex--; if (optionIndex < 0) optionIndex = 3; }
            difficulty = optionIndex < 2 ? (byte) 0 : (byte) 1;
            if (choosingTier) tier = optionIndex % 2 == 0 ? (byte) 0 : (byte) 1;
            if (choosingStage) stage = optionIndex % 2 == 0 ? (byte) 0 : (byte) 1;
            if (choosingPlayMode) playMode = optionIndex % 2 == 0 ? 0 : 1;
            ElementRegistry.refresh = true;
        }
        if (isSlotFlagged(66) && dialogCancelState != -1) changeStateViaLoading(dialogCancelState);
        if (isSlotFlagged(65) && dialogConfirmState != -1) changeStateViaLoading(dialogConfirmState);
    }

    public final void enterLettersIntro() {
        attemptsLeft = 3;
        Flags.soundAllowed = false;
        scoreLabel = null;
        baseState = super.currentState;
        int textId = -1;
        // When tier is neither 0 nor 1, textId stays -1.
        if (tier == 0) textId = 30;
        else if (tier == 1) textId = 31;
        afterIntro = true;
        // Prompt leads to the tutorial at difficulty 0 and to state 9 otherwise.
        if (difficulty == 0) openPrompt(textId, 1, (byte) 29, 7, (byte) 7, 0);
        else openPrompt(textId, 1, (byte) 9, 7, (byte) 7, 0);
        Flags.musicPending = false;
    }

    public final void updateLettersIntro() {
        if (Flags.musicPending) { Flags.musicPending = false; SoundPlayer.play(1, true, 1); }
        updatePrompt();
    }



    public static byte pendingState;

    public final void updateGameOver() {
        // The left key appears at frame 6.
        if (slotCounters[findSlot(42)] == 6 && !paused) {
            setSoftKeys(1, 65, 7, 66);
            setFireAction(65);
        }
        if (isSlotFlagged(79)) {
            setHidden(42, false);
        }
        updateSlots();
        if (isSlotFlagged(65)) {
            if (paused) {
                closeQuitPopup();
                changeState((byte) 7);
            } else {
                animMode = 0;
                switch (endReason) {
                    case 1:
                        letterScreenId = 72;
                        changeState((byte) 15);
                        break;
                    case 2:
                        lastScreenId = 72;
                        changeState((byte) 20);
                        break;
                    case 3:
                        dialogTextId = 72;
                        changeState((byte) 30);
                        break;
                }
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
            } else {
                openQuitPopup();
            }
        }
        ElementRegistry.repaint = true;
    }

    public final void enterFinale() {
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        if (Display.getDisplay(CMIDlet.instance).getCurrent().isShown()) {
            SoundPlayer.play(8, true, 1);
        }
        addSlot(43, 200, -1);
        setSoftKeys(91, 65, 7, 66);
        setFireAction(65);
    }

    public final void updateFinale() {
        if (isSlotFlagged(80)) {
            setHidden(43, false);
        }
        updateSlots();
        if (isSlotFlagged(65)) {
            changeState((byte) 34);
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
            } else {
                openQuitPopup();
            }
        }
        ElementRegistry.repaint = true;
    }

    public final void enterCompletionNotice() {
        // Layout 3 adds no HUD; only the left key is shown.
        openPrompt(76, 1, (byte) 5, -1, (byte) 5, 3);
    }

    public final void updateCompletionNotice() {
        paused = false;
        updatePrompt();
    }

    public final void shakeClock() {
        if (!isSlotFlagged(67)) {
            return;
        }
        int newDx = 0;
        int newDy = 0;
        int oldDx = 0;
        int oldDy = 0;
        // The previous offset is undone as the new one is applied, moving silently.
        if (clockShakePhase != -1) {
            if (clockShakePhase > 0 && clockShakePhase < 4) oldDx = 1;
            else if (clockShakePhase > 4) oldDx = -1;
            if (clockShakePhase > 2 && clockShakePhase < 6) oldDy = 1;
            else if (clockShakePhase > 6 || clockShakePhase < 2) oldDy = -1;
        }
        // Advances the phase by 3 mod 8, so from 0 it visits 3, 6, 1, 4, 7, 2, 5 and back to 0. A
        // clockShakePhase of -1 counts as a zero old offset and steps to 2.
        clockShakePhase = (clockShakePhase + 3) % 8;
        if (clockShakePhase > 0 && clockShakePhase < 4) newDx = 1;
        else if (clockShakePhase > 4) newDx = -1;
        if (clockShakePhase > 2 && clockShakePhase < 6) newDy = 1;
        else if (clockShakePhase > 6 || clockShakePhase < 2) newDy = -1;
        int layer = findSlot(25);
        for (int i = 0; i < ElementRegistry.layers[layer].length; i++) {
            if (ElementRegistry.layers[layer][i] != null) {
                ElementRegistry.layers[layer][i].moveSilently(newDx - oldDx, newDy - oldDy);
            }
        }
    }

    /**
     * Two units per letter.
     */
    public final void allocateUnits() {
        units = new UiElement[labelLength * 2];
        unitOrigins = new short[2][labelLength * 2];
        unitPhase = 0;
        // The value from createTimer is kept in unitTimer and handed to unpauseTimer.
        // unitPhase is reset to 0 so the step phase starts fresh.
        unitTimer = createTimer(50, 69, true);
        unpauseTimer(unitTimer);
    }

    public final void allocateOneUnit() {
        units = new UiElement[1];
        unitOrigins = new short[2][1];
        unitPhase = 0;
        unitTimer = createTimer(50, 69, true);
        unpauseTimer(unitTimer);
    }

    public final void allocateFourUnits() {
        units = new UiElement[4];
        unitOrigins = new short[2][4];
        unitPhase = 0;
        unitTimer = createTimer(50, 69, true);
        unpauseTimer(unitTimer);
    }

    public final void addUnit(UiElement unit) {
        // Records the rest position in the first free entry; a full buffer ignores the call.
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) {
                unitOrigins[0][i] = (short) unit.bounds.left;
                unitOrigins[1][i] = (short) unit.bounds.top;
                units[i] = unit;
                return;
            }
        }
    }

    public final void removeUnit(UiElement unit) {
        for (int i = 0; i < units.length; i++) {
            // A null unit moves every unit back and clears the buffer.
            if (unit == null) {
                if (units[i] != null) {
                    units[i].moveTo(unitOrigins[0][i], unitOrigins[1][i]);
                }
                units[i] = null;
            } else if (units[i] == unit) {
                units[i] = null;
                unit.moveTo(unitOrigins[0][i], unitOrigins[1][i]);
                return;
            }
        }
    }

    public final void stepUnits() {
        if (isSlotFlagged(69)) {
            int dx = 0;
            int dy = 0;
            // steps through eight offset positions around each unit's stored origin
            unitPhase = (unitPhase + 3) % 8;
            // Phase 1 to 3 gives dx 1 and phase 5 to 7 gives dx -1. Phase 3 to 5 gives dy 1 and
            // phase 7 to 1 gives dy -1. Phase 3, for instance, places each unit at its origin plus
            // (1, 1).
            if (unitPhase > 0 && unitPhase < 4) dx = 1;
            else if (unitPhase > 4) dx = -1;
            if (unitPhase > 2 && unitPhase < 6) dy = 1;
            else if (unitPhase > 6 || unitPhase < 2) dy = -1;
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    units[i].moveTo(unitOrigins[0][i] + dx, unitOrigins[1][i] + dy);
                }
            }
        }
    }

    public final void changeStateViaLoading(byte state) {
        // State 27 loads the assets for pendingState and then switches.
        pendingState = state;
        changeState((byte) 27);
    }

    public final void enterLoadingTransition() {
        stopAllTimers();
        restoreSplashState();
        // After a language change, loadTotal is 99.
        loadTotal = ResourceCache.selectAllIndices(pendingState);
        if (super.previousState == 21) {
            ElementRegistry.elementAt(0).zOrder++;
            ElementRegistry.elementAt(1).zOrder++;
            ElementRegistry.elements[ElementRegistry.elementCount - 1].setAnimating(false);
        }
        if (Flags.languageChanged) {
            loadTotal = 99;
        }
        addSlot(36, 0, -1);
        // The bar's left edge is barOffset; it moves toward x 32.
        barOffset = ElementRegistry.elementAt(registry.lastTrackedIndex()).bounds.left;
        barPercent = 0;
        loadStep = 0;
        setSoftKeys(-2, -1, -2, -1);
        setFireAction(-1);
    }

    public final void advanceProgress() {
        if (Flags.languageChanged) {
            if (ResourceCache.hasRemaining(2)) {
                ResourceCache.loadSection((byte) 2);
                UiElement bar = ElementRegistry.elementAt(registry.lastTrackedIndex());
                loadStep++;
                // loadTotal must be nonzero or this division throws. With loadStep 1 and
                // loadTotal 4, barPercent is 25.
                barPercent = loadStep * 100 / loadTotal;
                bar.moveTo((32 - barOffset) * barPercent / 100 + barOffset, bar.bounds.top);
                return;
            }
            changeState(pendingState);
            return;
        }
        if (ResourceCache.preloadNext()) {
            UiElement bar = ElementRegistry.elementAt(registry.lastTrackedIndex());
            loadStep++;
            barPercent = loadStep * 100 / loadTotal;
            bar.moveTo((32 - barOffset) * barPercent / 100 + barOffset, bar.bounds.top);
            return;
        }
        Flags.loadComplete = true;
        changeState(pendingState);
    }

    public final void startIntro() {
        // Slot 38 starts frozen; the left key starts it.
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        addSlot(38, 200, -1);
        setHidden(38, true);
        ElementRegistry.splashState = 1;
        setSoftKeys(1, 65, -2, -1);
        setFireAction(65);
    }

    public final void updateIntro() {
        // Suspended or interrupted goes to the main menu. Flag 78 unfreezes the slot, confirm at
        // frame 0 starts it, and back after the start or flag 59 goes to the briefing.
        if (!Flags.suspended && !Flags.interrupted) {
            Flags.loadComplete = false;
            if (isSlotFlagged(78)) {
                setHidden(38, false);
            }
            if (isSlotFlagged(65) && slotCounters[findSlot(38)] == 0) {
                SoundPlayer.play(0, true, 1);
                setHidden(38, false);
                setSoftKeys(-2, -1, 91, 66);
                setFireAction(-1);
                return;
            }
            if (isSlotFlagged(66) && slotCounters[findSlot(38)] > 0) {
                ElementRegistry.splashState = -1;
                changeStateViaLoading((byte) 4);
            }
            if (isSlotFlagged(59)) {
                ElementRegistry.splashState = -1;
                changeStateViaLoading((byte) 4);
            }
            updateSlots();
            ElementRegistry.repaint = true;
        } else {
            changeStateViaLoading((byte) 5);
        }
    }

    public final void enterLogo() {
        // Frees images 98 and 12, shows image 126, and starts a 3-second timer for flag 59.
        ResourceCache.images[98] = null;
        ResourceCache.images[12] = null;
        System.gc();
        stopAllTimers();
        registry.clear();
        clearAllSlots();
        ResourceCache.images[12] = null;
        System.gc();
        UiElement logo = builder.createImageItem((short) 0, (short) 0, (short) 126, (byte) 0);
        registry.add(logo);
        unpauseTimer(createTimer(3000, 59, false));
        setSoftKeys(-2, -1, -2, -1);
        setFireAction(-1);
    }

    public final void checkKeyPress() {
        // Flag 59 or any listed key moves on to state 28.
        if (isSlotFlagged(59) || isSlotFlagged(16) || isSlotFlagged(17) || isSlotFlagged(0) || isSlotFlagged(1) || isSlotFlagged(2) || isSlotFlagged(3) || isSlotFlagged(4) || isSlotFlagged(5) || isSlotFlagged(6) || isSlotFlagged(18) || isSlotFlagged(7) || isSlotFlagged(8) || isSlotFlagged(9)) {
            changeState((byte) 28);
        }
    }

    public final void enterTutorial() {
        // Removes the prompt popup slot added last by openPrompt; popupText is 61.
        removeLastSlot();
        popupText = 61;
        if (super.previousState == 8) {
            addSlot(25, 0, -1);
        }
        switch (baseState) {
            // Each of stages 8, 16 and 22 sets its own bit in saveFlags. Any other baseState
            // leaves saveFlags and leftSoftKeyScreen unchanged but still writes the save.
            case 8:
                saveFlags |= 1;
                leftSoftKeyScreen = 9;
                break;
            case 16:
                saveFlags |= 2;
                leftSoftKeyScreen = 17;
                addSlot(37, 0, -1);
                break;
            case 22:
                saveFlags |= 4;
                leftSoftKeyScreen = 23;
                addSlot(37, 0, -1);
                break;
        }
        saveData();
        addSlot(39, 150, -1);
        addSlot(25, computeFrameTime('O', cardCount, stage, 5000, 15000), -1);
        setHidden(25, true);
        // Intro pages are skipped: frame 6 for choice or pairs when another game's bit is set,
        // frame 11 for letters at tier 1 or when another game's bit is set.
        if (baseState == 22 && ((saveFlags & 2) != 0 || (saveFlags & 1) != 0) || baseState == 16 && ((saveFlags & 4) != 0 || (saveFlags & 1) != 0)) {
            setFrame(6, 39);
        }
        if (baseState == 8 && tier == 1) {
            setFrame(11, 39);
        }
        if (baseState == 8 && ((saveFlags & 2) != 0 || (saveFlags & 4) != 0)) {
            setFrame(11, 39);
        }
        setSoftKeys(1, 65, 7, 66);
        setFireAction(65);
    }

    public final void updateTutorial() {
        // Confirm shows the next page; back toggles the quit popup.
        if (isSlotFlagged(65)) {
            if (paused) {
                closeQuitPopup();
                changeState((byte) 7);
            } else {
                setHidden(39, false);
            }
        }
        if (isSlotFlagged(66)) {
            if (paused) {
                closeQuitPopup();
            } else {
                openQuitPopup();
            }
        }
        if (!paused) {
            updateSlots();
        }
    }

    public final void enterSuspendOverlay() {
        ElementRegistry.prepareOverlay();
        // The overlay is built only outside states 1, 2, 3 and 27 and when not paused. Otherwise
        // skipPopup makes updateSuspendOverlay just resume timers.
        if (super.previousState != 1 && super.previousState != 2 && super.previousState != 3 && super.previousState != 27 && !paused) {
            pushSoftKeys();
            ElementRegistry.inputEnabled = false;
            Flags.skipPopup = false;
            ResourceCache.resetPending();
            UiElement frame = builder.createImageItem((short) 0, (short) 0, (short) 93, (byte) 0);
            UiElement backdrop = builder.createImageItem((short) 0, (short) 0, (short) 94, (byte) 0);
            frame.bounds.set(defaultRect);
            Rect textArea = new Rect(frame.bounds);
            textArea.inflate(-15, 0);
            textArea.offset(5, 0);
            UiElement label = builder.createText(textArea.left, textArea.top, textArea.width(), textArea.height(), (byte) 0, 68, 3);
            // These three adds are the three stack entries that updateSuspendOverlay later clips and removes
            // together.
            registry.add(backdrop);
            registry.add(frame);
            ElementRegistry.refresh = true;
            registry.add(label);
            Flags.silent = true;
            setSoftKeys(67, 65, -1, -1);
            setFireAction(65);
            Flags.silent = false;
            // Clears the splash marker while the overlay is open. A second call before restoreSplashState
            // would overwrite the saved value.
            saveSplashState();
            Flags.timeoutPending = false;
        } else {
            if (super.previousState == 3) {
                ElementRegistry.elements[ElementRegistry.elementCount - 1].dirty = true;
                ElementRegistry.refresh = true;
            }
            Flags.skipPopup = true;
        }
    }

    public final void updateSuspendOverlay() {
        if (isSlotFlagged(64)) {
            Flags.timeoutPending = true;
        }
        try {
            if (Flags.skipPopup) {
                resumeTimers();
                repaintGroup(0);
                resumeState(super.previousState);
                return;
            }
            if (super.previousState == 19 || super.previousState == 14) {
                ElementRegistry.elements[ElementRegistry.elementCount - 1].dirty = true;
                ElementRegistry.elements[ElementRegistry.elementCount - 2].dirty = true;
                ElementRegistry.elements[ElementRegistry.elementCount - 3].dirty = true;
                ElementRegistry.repaint = true;
                ElementRegistry.refresh = true;
            }
            if (isSlotFlagged(65)) {
                ElementRegistry.inputEnabled = true;
                ElementRegistry.closeOverlay();
                // Removes exactly the three entries added in enterSuspendOverlay.
                if (ElementRegistry.elementCount >= 3) {
                    ElementRegistry.elements[ElementRegistry.elementCount - 1].invalidate((byte) 56);
                    ElementRegistry.elements[ElementRegistry.elementCount - 2].invalidate((byte) 56);
                    ElementRegistry.elements[ElementRegistry.elementCount - 3].invalidate((byte) 56);
                    ElementRegistry.elementCount -= 3;
                }
                // popSoftKeys runs with silent set and it is cleared right after, as around
                // setSoftKeys in enterSuspendOverlay.
                Flags.silent = true;
                popSoftKeys();
                Flags.silent = false;
                ElementRegistry.repaint = true;
                ElementRegistry.refresh = true;
                ElementRegistry.modal = false;
                Flags.loadComplete = false;
                resumeTimers();
                if (Flags.timeoutPending) {
                    unpauseTimer(createTimer(1000, 64, false));
                }
                // Music resumes for the listed tracks.
                if (SoundPlayer.currentTrack == 2 || SoundPlayer.currentTrack == 0 || SoundPlayer.currentTrack == 1 && super.previousState != 12 || SoundPlayer.currentTrack == 6 || SoundPlayer.currentTrack == 11 && super.previousState != 21) {
                    SoundPlayer.play(SoundPlayer.currentTrack, true, 1);
                }
                resumeState(super.previousState);
                restoreSplashState();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void saveSplashState() {
        ElementRegistry.savedSplashState = ElementRegistry.splashState;
        ElementRegistry.splashState = -1;
    }

    public final void restoreSplashState() {
        ElementRegistry.splashState = ElementRegistry.savedSplashState;
    }

    public final void startWaitingLetters() {
        // Skips the waiting letters: walking back from the last, each waiting letter is set to
        // step 1, until one behind a letter at step 3 gets 0. Example: {5, 2, -1, -1} becomes {5,
        // 2, 1, 1}.
        for (int i = labelLength - 1; i >= 0 && digits[i] == -1; i--) {
            if (i > 0 && digits[i - 1] == 3) {
                digits[i] = 0;
                return;
            }
            digits[i] = 1;
        }
    }

    // ---- the state table: the enter action of each state, then its update on every tick
    protected final void enterCurrentState() {
        switch (currentState) {
            case 1: enterSetupScreen(); break;
            case 2: enterLoadingScreen(); break;
            case 3: enterLogo(); break;
            case 4: startBriefing(); break;
            case 5: enterMainMenu(); break;
            case 6: enterSplash(); break;
            case 7: enterGameMenu(); break;
            case 8: enterLettersIntro(); break;
            case 9: enterLettersStart(); break;
            case 10: enterLettersMemorize(); break;
            case 11: enterLettersInputPrompt(); break;
            case 12: enterLettersInput(); break;
            case 13: enterLettersCheckPrompt(); break;
            case 14: enterLettersReveal(); break;
            case 15: enterLettersRoundDialog(); break;
            case 16: enterChoiceIntro(); break;
            case 17: enterChoiceStart(); break;
            case 18: enterChoiceSlideshow(); break;
            case 19: enterChoiceRecall(); break;
            case 20: enterChoiceRoundDialog(); break;
            case 21: showDialog(); break;
            case 22: enterPairsIntro(); break;
            case 23: enterPairsStart(); break;
            case 24: enterPairsBoard(); break;
            case 26: initOptions(); break;
            case 27: enterLoadingTransition(); break;
            case 28: startIntro(); break;
            case 29: enterTutorial(); break;
            case 30: enterPairsRoundDialog(); break;
            // State 31 pauses the flow timers before the overlay; updateSuspendOverlay resumes
            // them.
            case 31: pauseTimers(); enterSuspendOverlay(); break;
            case 32: enterGameOver(); break;
            case 33: enterFinale(); break;
            case 34: enterCompletionNotice(); break;
            case 35: openLink(); break;
        }
    }

    protected final void updateCurrentState() {
        switch (currentState) {
            case 1: updateSetupOptions(); break;
            case 2: updateProgress(); break;
            case 3: checkKeyPress(); break;
            case 4: updateBriefing(); break;
            case 5: handleMenuSelect(); break;
            case 6: updateSplash(); break;
            case 7: updateGameMenu(); break;
            case 8: updateLettersIntro(); break;
            case 9: updateLettersStart(); break;
            case 10: updateLettersMemorize(); break;
            case 11: updateLettersInputPrompt(); break;
            case 12: updateLettersInput(); break;
            case 13: updateLettersCheckPrompt(); break;
            case 14: updateLettersReveal(); break;
            case 15: updateLettersRoundDialog(); break;
            case 16: updateChoiceIntro(); break;
            case 17: updateChoiceStart(); break;
            case 18: updateChoiceSlideshow(); break;
            case 19: updateChoiceRecall(); break;
            case 20: updateChoiceRoundDialog(); break;
            case 21: updateDialog(); break;
            case 22: updatePairsIntro(); break;
            case 23: updatePairsStart(); break;
            case 24: updatePairsBoard(); break;
            case 26: updateOptions(); break;
            case 27: advanceProgress(); break;
            case 28: updateIntro(); break;
            case 29: updateTutorial(); break;
            case 30: updatePairsRoundDialog(); break;
            case 31: updateSuspendOverlay(); break;
            case 32: updateGameOver(); break;
            case 33: updateFinale(); break;
            case 34: updateCompletionNotice(); break;
        }
    }

    /** State 35: opens the descriptor's link, then the main menu again. */
    private void openLink() {
        try {
            CMIDlet.instance.platformRequest(linkUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        changeState((byte) 5);
    }
}
