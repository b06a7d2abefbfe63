import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Toolkit extends BaseCanvas
{
	private static int[][] gridBuffer = new int[20][5];
	private static long lastTime;
	public static final int[] LEVEL_LIMITS;
	public static final int[] LEVEL_REWARDS;
	public static int matchScore;
	public static int bonusScore;
	public static int timeScore;
	public static String currentText;
	public static byte difficulty;
	public static int[] levelData;
	public static int[] leftItems;
	public static int[] shuffledItems;
	public static int[] rightItems;
	public static int[] auxValues;
	public static boolean[] shuffledIsSingle;
	public static int singleCount;
	public static boolean[] itemUsed;
	public static int roundBonus;
	public static int itemCursor;
	public static int itemPairCount;
	public static int roundNumber;
	public static boolean roundPlayed;
	public static int[][] cardValues;
	public static int[][] cardStates;
	public static short cardCount;
	public static int stage;
	public static byte cardSet;
	public static int cursor;
	public static int firstPick;
	public static int secondPick;
	public static int pickState;
	public static int pairsLeft;
	public static int playMode;
	public static int turnLimit;
	public static boolean alternateSet;
	public static int mistakes;
	public static boolean selectionPending;
	public static final int[] fontHeights;
	public static final int[] fontSpaceWidths;
	public static final int[] fontCharSpacings;
	public static final int[] fontLineSpacings;
	public static int drawCharIndex;
	public static final Hashtable[] fontGlyphMaps;
	private static byte[][][] fontGlyphData;
	public static RecordStore recordStore;
	public static int savedScore0;
	public static int savedScore1;
	public static int savedScore2;
	public static int savedScore3;
	public static int savedLevel;
	public static byte progressFlags;
	public static byte savedSetting;
	public static boolean optionEnabled;
	public int[] animationIds = {12, 15, 16, 14, 94, 13};
	public static int currentSetting;

	// builds the item list from the pairs (equal pairs count once) and shuffles it
	public static final void shuffleItems()
	{
		int itemCount = 0;
		singleCount = 0;
		Random random = new Random();
		for (int pair = 0; pair < itemPairCount; pair++)
		{
			// A pair with equal sides adds one item flagged single. A pair with different sides
			// adds two items.
			if (leftItems[pair] == rightItems[pair])
			{
				itemCount++;
			}
			else
			{
				itemCount += 2;
			}
		}
		shuffledItems = new int[itemCount];
		shuffledIsSingle = new boolean[itemCount];
		int[] items = new int[itemCount];
		boolean[] singles = new boolean[itemCount];
		int fill = 0;
		itemCursor = 0;
		for (int pair = 0; pair < itemPairCount; pair++)
		{
			if (leftItems[pair] == rightItems[pair])
			{
				singles[fill] = true;
				items[fill++] = leftItems[pair];
				singleCount++;
			}
			else
			{
				items[fill++] = leftItems[pair];
				items[fill++] = rightItems[pair];
			}
		}
		itemUsed = new boolean[shuffledItems.length];
		// Rejection sampling: each target takes a random source that has not been used yet. The
		// loop ends because at least one unused source always remains.
		for (int target = 0; target < shuffledItems.length; target++)
		{
			int source;
			do
			{
				source = (random.nextInt() & 0xffff) % shuffledItems.length;
			} while (itemUsed[source]);
			shuffledItems[target] = items[source];
			shuffledIsSingle[target] = singles[source];
			itemUsed[source] = true;
		}
		// The array is reallocated so callers start with every item marked unused. With no pairs,
		// all arrays end up empty.
		itemUsed = new boolean[shuffledItems.length];
	}

	public static final void nextRound()
	{
		roundNumber++;
		if (roundPlayed)
		{
			roundBonus++;
		}
		// roundBonus grows only after a round has been played, and it is capped at 3.
		if (roundBonus > 3)
		{
			roundBonus = 3;
		}
		// The number of item pairs equals the round number.
		itemPairCount = roundNumber;
		prepareRound();
		roundPlayed = true;
	}

	// picks the board size and card set, then deals every card value twice onto the board
	public static final void setupBoard()
	{
		// Sets bit 2 of progressFlags, which is saved at byte 20 of the record.
		progressFlags |= 4;
		if (difficulty == 0)
		{
			if (playMode == 0)
			{
				cardCount = 8;
			}
			else
			{
				cardCount = 12;
			}
		}
		else if (playMode == 0)
		{
			// Stages other than 0 to 3 leave cardCount at its previous value.
			switch (stage)
			{
				case 0:
				case 1:
					cardCount = 8;
					break;
				case 2:
				case 3:
					cardCount = 12;
					break;
				default:
					break;
			}
		}
		else
		{
			switch (stage)
			{
				case 0:
				case 1:
					cardCount = 16;
					break;
				case 2:
				case 3:
					cardCount = 20;
					break;
				default:
					break;
			}
		}
		cardValues = new int[cardCount >> 2][];
		cardStates = new int[cardCount >> 2][];
		cursor = 0;
		// Boards are always a multiple of 4 cards, stored as rows of 4. Index i maps to row i / 4
		// and column i % 4.
		for (int row = 0; row < cardCount >> 2; row++)
		{
			cardValues[row] = new int[4];
			cardStates[row] = new int[4];
		}
		if (difficulty == 0)
		{
			cardSet = (byte) (0 + stage);
		}
		else
		{
			if (stage == 0)
			{
				alternateSet = (Randomizer.nextRandom() & 1) != 0;
			}
			// Odd stages use set 0 or 1, and even stages use set 2 or 3 and then flip
			// alternateSet. For example, if stage 0 rolls true, stages 0 to 3 get sets 2, 1, 3, 0.
			if ((stage & 1) != 0)
			{
				cardSet = (byte) (0 + (alternateSet ? 0 : 1));
			}
			else
			{
				cardSet = (byte) (2 + (alternateSet ? 0 : 1));
				alternateSet = !alternateSet;
			}
		}
		int pairCount = cardCount >> 1;
		Random random = new Random();
		int[] values = new int[pairCount];
		int picked = 0;
		// Each set offers 10 distinct values and a board has at most 10 pairs, so this
		// duplicate-rejecting loop always finishes. A 20-card board uses all 10 values.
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
		for (int pair = 0; pair < pairCount; pair++)
		{
			int row;
			int column;
			do
			{
				int slot;
				// Random.nextInt() can be negative. Masking with 0xffff makes the value
				// non-negative before the modulo.
				row = (slot = (random.nextInt() & 0xffff) % cardCount) / 4;
				column = slot % 4;
			} while (cardValues[row][column] != 0);
			cardValues[row][column] = values[pair];
			int otherRow;
			int otherColumn;
			do
			{
				int slot;
				otherRow = (slot = (random.nextInt() & 0xffff) % cardCount) / 4;
				otherColumn = slot % 4;
			} while (cardValues[otherRow][otherColumn] != 0);
			cardValues[otherRow][otherColumn] = values[pair];
		}
		for (int row = 0; row < cardCount >> 2; row++)
		{
			for (int column = 0; column < 4; column++)
			{
				cardStates[row][column] = -1;
			}
		}
		firstPick = -1;
		secondPick = -1;
		pickState = -1;
		pairsLeft = cardCount >> 1;
		// Pair counts other than 4, 6, 8 and 10 leave turnLimit unchanged.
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
		int rowWidth = 4;
		int layer;
		// When layer 31 exists, rows are treated as 5 wide instead of 4.
		if ((layer = findLayer(31)) >= 0)
		{
			rowWidth = 5;
		}
		switch (direction)
		{
			case 'D':
				// Vertical moves wrap across the whole board. For example, with 8 cards, 'D' from
				// 1 gives -3, which becomes 5.
				cursor -= rowWidth;
				if (cursor < 0)
				{
					cursor += cardCount;
				}
				break;
			case 'L':
				cursor--;
				// Left and right wrap within the current row. For example, with width 4, left from
				// 4 goes to 7 and right from 3 goes to 0.
				if ((cursor + 1) % rowWidth == 0)
				{
					cursor += rowWidth;
					return;
				}
				break;
			case 'R':
				cursor++;
				if (cursor % rowWidth == 0)
				{
					cursor -= rowWidth;
					return;
				}
				break;
			case 'U':
				cursor += rowWidth;
				if (cursor >= cardCount)
				{
					cursor -= cardCount;
					return;
				}
				break;
			default:
				break;
		}
	}

	public static final void moveCursorAndHighlight(char direction)
	{
		// The sprite under the old cursor is reset according to its card state before the cursor
		// moves, and the new card is marked afterwards.
		if (getCardState(cursor) == -1)
		{
			SpriteManager.getCardSprite(cursor).setAnimation(53);
		}
		else if (getCardState(cursor) == 2)
		{
			SpriteManager.getCardSprite(cursor).setAnimation(54);
		}
		else
		{
			SpriteManager.getCardSprite(cursor).setAnimation(75);
		}
		moveCursor(direction);
		if (getCardState(cursor) == 2)
		{
			SpriteManager.getCardSprite(cursor).setAnimation(92);
		}
		else
		{
			SpriteManager.getCardSprite(cursor).setAnimation(73);
		}
		// Layer 33 sprites switch between animations 74 and 79 depending on whether the cursor
		// sits on firstPick.
		if (cursor == firstPick)
		{
			int layer = findLayer(33);
			for (int i = 0; i < SpriteManager.spriteCounts[layer]; i++)
			{
				if (SpriteManager.sprites[layer][i].animation == 74)
				{
					SpriteManager.sprites[layer][i].setAnimation(79);
				}
			}
			return;
		}
		int layer = findLayer(33);
		for (int i = 0; i < SpriteManager.spriteCounts[layer]; i++)
		{
			if (SpriteManager.sprites[layer][i].animation == 79)
			{
				SpriteManager.sprites[layer][i].setAnimation(74);
			}
		}
	}

	public static final void handleDirection(char direction)
	{
		if (selectionPending)
		{
			return;
		}
		new StringBuffer().append("MPState: ").append(pickState).toString();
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
		// Cards in state 2 and any input while selectionPending is set are ignored.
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
					GameSprite sprite = SpriteManager.getCardSprite(cursor);
					showEffect(33, (short) sprite.bounds.left, (short) sprite.bounds.top);
					sprite.setActive(false);
					setEffectHidden(33, false);
					setEffectPaused(33, false);
					firstPick = cursor;
					// selectionPending stays set and blocks further picks and moves until
					// something else clears it.
					selectionPending = true;
					return;
				}
			case 1:
				{
					// The same card cannot be picked twice.
					if (firstPick == cursor)
					{
						return;
					}
					secondPick = cursor;
					GameSprite sprite;
					(sprite = SpriteManager.getCardSprite(cursor)).setActive(false);
					showEffect(1033, (short) sprite.bounds.left, (short) sprite.bounds.top);
					setEffectHidden(1033, false);
					setEffectPaused(1033, false);
					selectionPending = true;
					break;
				}
			default:
				break;
		}
	}

	/**
	 * The result is integer math with the multiply done first. For example, 'L' at difficulty 0
	 * with amount 5 gives 5*2000/8 = 1250. 'E', and 'L' at other difficulties, fall through to the
	 * mode formula. Unknown types return a flat 2000.
	 */
	public static final int computeScore(char type, int amount, int mode, int unused1, int unused2)
	{
		switch (type)
		{
			case 'E':
				break;
			case 'L':
				switch (difficulty)
				{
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
		if (mode == 0)
		{
			return amount * 7000 / 8;
		}
		return amount * 6000 / 8;
	}

	public static final int getTotalScore()
	{
		return matchScore + bonusScore + timeScore;
	}

	/**
	 * 0 mistakes gives 0. After that the level cycles: 1→0, 2→1, 3→2, 4→0.
	 */
	public static final int getMistakeLevel()
	{
		new StringBuffer().append("You made mistakes: ").append(mistakes).toString();
		if (mistakes == 0)
		{
			return 0;
		}
		return (mistakes - 1) % 3;
	}

	// reads a font definition: glyph count, line height, then per glyph its character and part data
	public static final boolean loadFont(byte[] data, int font, int offset)
	{
		// A font already loaded is kept as it is, and offset is ignored.
		if (fontGlyphMaps[font] != null)
		{
			return true;
		}
		int pos = offset;
		char glyphCount = toChar((int) data[pos], (int) data[pos + 1]);
		fontGlyphMaps[font] = new Hashtable<>(glyphCount);
		fontGlyphData[font] = new byte[glyphCount][];
		pos += 2;
		fontHeights[font] = toChar((int) data[pos], (int) data[pos + 1]);
		fontSpaceWidths[font] = 3;
		fontCharSpacings[font] = 1;
		fontLineSpacings[font] = 1;
		pos += 2;
		for (int glyph = 0; glyph < glyphCount; glyph++)
		{
			char character = toChar((int) data[pos], (int) data[pos + 1]);
			fontGlyphMaps[font].put(new Character(character), new Integer(glyph));
			pos += 2;
			byte partCount;
			// The block length is partCount * 6 + 3. For example, 2 parts give 15 bytes.
			int length = (partCount = data[pos]) * 6 + 3;
			fontGlyphData[font][glyph] = new byte[length];
			System.arraycopy(data, pos, fontGlyphData[font][glyph], 0, length);
			for (int part = 0; part < partCount; part++)
			{
				for (int k = 1; k <= 4; k++)
				{
					// For each part this rewrites the same byte with (byte) toUnsigned(...), so
					// the stored bit pattern stays as loaded; drawChar masks the source x and y
					// bytes with 0xff when it reads them.
					fontGlyphData[font][glyph][fontGlyphData[font][glyph].length - part * 6 - 2 - k] = (byte) toUnsigned(fontGlyphData[font][glyph][fontGlyphData[font][glyph].length - part * 6
							- 2 - k]);
				}
			}
			pos += length;
		}
		return true;
	}

	private static final int getGlyphIndex(char character, int font)
	{
		// Fonts 0 and 1 look up uppercase only, fonts 10 and 11 lowercase only, and '_' is drawn
		// as a space.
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
		Integer integer;
		if ((integer = (Integer) fontGlyphMaps[font].get(new Character(character))) == null)
		{
			return -1;
		}
		return integer;
	}

	public static final int getCharWidth(char character, int font)
	{
		if (character == ' ')
		{
			return fontSpaceWidths[font];
		}
		int glyph;
		if ((glyph = getGlyphIndex(character, font)) == -1)
		{
			// A character with no glyph gets a width of 5.
			return 5;
		}
		return fontGlyphData[font][glyph][2];
	}

	public static final int getStringWidth(String text, int font)
	{
		if (font == 2)
		{
			text = text.toUpperCase();
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char charAt;
			if ((charAt = text.charAt(i)) == ' ')
			{
				width += fontSpaceWidths[font];
			}
			else
			{
				int glyph;
				if ((glyph = getGlyphIndex(charAt, font)) == -1)
				{
					// '|' with no glyph adds no width. Any other missing glyph adds 5.
					if (charAt != '|')
					{
						width += 5;
					}
				}
				else
				{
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
		Rect clip;
		(clip = new Rect(0, 0, 0, 0)).left = (short) graphics.getClipX();
		clip.top = (short) graphics.getClipY();
		clip.bottom = (short) (clip.top + graphics.getClipHeight());
		clip.right = (short) (clip.left + graphics.getClipWidth());
		int glyph;
		if ((glyph = getGlyphIndex(character, font)) < 0)
		{
			// A missing glyph is drawn as a red 4-pixel-wide bar, matching the width of 5 used for
			// unknown characters.
			graphics.setColor(16711680);
			graphics.fillRect(x, y, 4, getFontHeight(font));
			return 5;
		}
		int drawX = x - fontGlyphData[font][glyph][1];
		if ((font == 10 || font == 11) && character != ' ')
		{
			// Fonts 10 and 11 shift each glyph left by its index in the string. For example, the
			// fifth character (index 4) is drawn 4 pixels further left. drawString sets
			// drawCharIndex.
			drawX -= drawCharIndex;
		}
		int part = 1;
		// Each glyph block is the part count, an x offset, the advance width, then 6 bytes per
		// part: source x, source y, width, height, x offset, y offset. Because part starts at 1,
		// the first part's fields are read at indices 3 to 8.
		for (int p = 0; p < fontGlyphData[font][glyph][0]; p++)
		{
			int lineHeight = fontHeights[font];
			int partTop;
			int partHeight;
			// A part's bottom edge is y + lineHeight + y offset and its top is that minus the
			// height. Only parts that cross the clip's top or bottom edge get trimmed here.
			if (y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5] < clip.top && y + fontGlyphData[font][glyph][part + 7] + lineHeight > clip.top)
			{
				partTop = clip.top;
				partHeight = fontGlyphData[font][glyph][part + 5] - (clip.top - (y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5]));
			}
			else if (y + fontGlyphData[font][glyph][part + 7] + lineHeight > clip.top + clip.getHeight()
					&& y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5] < clip.top + clip.getHeight())
			{
				partTop = y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5];
				partHeight = fontGlyphData[font][glyph][part + 5] - (y + fontGlyphData[font][glyph][part + 7] + lineHeight - (clip.top + clip.getHeight()));
			}
			else
			{
				partTop = y + fontGlyphData[font][glyph][part + 7] + lineHeight - fontGlyphData[font][glyph][part + 5];
				partHeight = fontGlyphData[font][glyph][part + 5];
			}
			int partLeft;
			int partWidth;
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
			// A part is drawn only if, after trimming, it lies wholly inside the saved clip.
			// Otherwise it is skipped.
			if (clip.left <= partLeft && clip.top <= partTop && clip.left + clip.getWidth() >= partLeft + partWidth && clip.top + clip.getHeight() >= partTop + partHeight)
			{
				// The clip is narrowed to the part so that only this region of the shared font
				// image is drawn. Anchor 20 is TOP|LEFT. The clip saved on entry is restored right
				// after.
				graphics.setClip(partLeft, partTop, partWidth, partHeight);
				graphics.drawImage(Resources.fontImages[font], drawX + fontGlyphData[font][glyph][part + 6] - (fontGlyphData[font][glyph][part + 2] & 0xff),
						y + lineHeight - fontGlyphData[font][glyph][part + 5] + fontGlyphData[font][glyph][part + 7] - (fontGlyphData[font][glyph][part + 3] & 0xff), 20);
				graphics.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
			}
			part += 6;
		}
		return fontGlyphData[font][glyph][2] + fontCharSpacings[font];
	}

	public static final void drawString(String text, int x, int y, Graphics graphics, int font)
	{
		if (font == 2)
		{
			text = text.toUpperCase();
		}
		if (Resources.fontImages[font] == null)
		{
			// If the font image is not loaded, the text "null" is drawn in its place.
			graphics.drawString("null", x, y, 20);
			return;
		}
		int offset = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (font == 10 || font == 11)
			{
				drawCharIndex = i;
			}
			char charAt;
			if ((charAt = text.charAt(i)) == '_')
			{
				charAt = ' ';
			}
			if (charAt == ' ')
			{
				offset += fontSpaceWidths[font];
			}
			else
			{
				offset += drawChar(charAt, x + offset, y, graphics, font);
			}
		}
	}

	private static final int toUnsigned(int value)
	{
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
		return (char) (low + (high << 8));
	}

	public static final void openRecordStore()
	{
		try
		{
			// Only record id 1 is used. An empty store gets a 22-byte default record, and any
			// exception is swallowed.
			recordStore = RecordStore.openRecordStore("AMA_MBJ", true);
			if (recordStore.getNumRecords() < 1)
			{
				byte[] data = new byte[22];
				resetSaveData();
				savedLevel = 1;
				savedSetting = 1;
				writeSaveData(data);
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
		savedScore0 = 0;
		savedScore1 = 0;
		savedScore2 = 0;
		savedScore3 = 0;
		progressFlags = 0;
	}

	public static final void loadSaveData()
	{
		try
		{
			byte[] record = recordStore.getRecord(1);
			int offset = 0;
			// These offsets mirror the layout written by writeSaveData.
			savedScore0 = Resources.readInt(record, 0);
			savedScore1 = Resources.readInt(record, 4);
			savedScore2 = Resources.readInt(record, 8);
			savedScore3 = Resources.readInt(record, 12);
			savedLevel = Resources.readInt(record, 16);
			progressFlags = record[20];
			savedSetting = record[21];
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
			savedSetting = (byte) currentSetting;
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
			data[pos++] = (byte) (savedScore0 >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedScore1 >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedScore2 >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedScore3 >> 8 * i & 0xff);
		}
		for (int i = 0; i < 4; i++)
		{
			data[pos++] = (byte) (savedLevel >> 8 * i & 0xff);
		}
		data[pos++] = progressFlags;
		data[pos] = savedSetting;
	}
}
