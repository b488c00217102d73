/*
 * Breaks a text into lines that fit a clip rectangle and shows them in one of two modes chosen at
 * construction. With scrolling, handleKey moves textY and a thumb position in 10-pixel steps, and
 * paintLines draws every line plus a scroll bar, relying on the clip to hide the rest. Without it,
 * the text is shown a page of visibleLines at a time and paintHighlight reveals the current line
 * one character per call. The select key either completes or turns the page, and after the last
 * line hands control back to owner. layout must run before any paint or key call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager 
{
	public BomberCanvas owner;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int textY;
	public int screenWidth;
	public int screenHeight;
	public int firstLine;//在内容窗口显示的第一行
	public int lineCount;//总行数
	public int visibleLines;//在内容窗口显示的行数
	
	public String[] lines = null;//所有内容保存在这里，每行一条数据
	
	public int thumbPos;
	public int thumbHeight;
	public int contentHeight;
	public int imageHeight;
	public int scrollStep;
	public boolean scrollEnabled;
	public Font font = null;
	public int color;//字体颜色的颜色值
	
	public int highlightLine;//当前画图的行数
	public int highlightWidth;//当前已画的宽度
	public int highlightChar;//当前画图的字符位置
	
	public TextPager(int w, int h, boolean scroll) 
	{
		this.screenWidth = w;
		this.screenHeight = h;
		this.scrollEnabled = scroll;
	}
	
	/**
	 * Requires lines to have been built by layout.
	 */
	public final void clearLines() 
	{
		for (int i = 0; i < lines.length; i++) 
			lines[i] = null;
		lines = null;
		System.gc();
	}

	/**
	* layout---给每行定分界线
	* 参数---aClipX, aClipY, aClipWidth, aClipHeight---窗口位置和大小
	* 参数---fnt---要显示的字体
	* 参数---aStrText---需要处理的字符串
	* 参数---aFontColor---字体颜色的颜色值
	* 参数---imgScroll
	*/
	public final void layout(int aClipX, int aClipY, int aClipWidth, int aClipHeight, Font fnt, String aStrText, int aFontColor, Image imgScroll) 
	{
		this.clipWidth = aClipWidth;
		this.clipX = aClipX;
		this.clipY = aClipY;
		this.clipHeight = aClipHeight;
		this.font = fnt;
		this.color = aFontColor;
		this.scrollStep = 10;
		this.textY = (aClipY + 4);

		if (imgScroll == null)
			this.imageHeight = 0;
		else
			this.imageHeight = imgScroll.getHeight();
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++) 
				lines[i] = null;
			lines = null;
		}
		
		//分行
		Vector aVecLines = new Vector();
		StringBuffer aBufHelpText = new StringBuffer(aStrText);
		char c = 0;
		int aEnoughLineWidth = 0;
		this.lineCount = 0;
		// Usable width leaves the 5 pixels where paintLines draws the scroll bar and is rounded
		// down to whole widths of 'B': with clip width 125 and 'B' 7 pixels wide, 120 becomes 119.
		int aLineWidth = aClipWidth - 5;
		aLineWidth = aLineWidth - aLineWidth % fnt.charWidth('B');
		StringBuffer aBufStringLine = new StringBuffer();		
		StringBuffer aBufStringToken = new StringBuffer();
		int i = 0;
		while (i < aBufHelpText.length()) 
		{
			c = aBufHelpText.charAt(i);
			// Letters gather into a word token; the last character of the text is never gathered
			// here, so the branches below can append it and close the final line.
			if ((((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))) && (i < aBufHelpText.length() - 1))
			{
				aBufStringToken.append(c);
				i++;
				continue;
			}
			// Line breaks never enter the token. Any character after a pending word, a line break
			// too, is stepped back with i-- and read again once the word is placed; otherwise it
			// becomes a one-character token.
			if (((c == '\r') || (c == '\n')) && (aBufStringToken.length() == 0))
				;
			else if (aBufStringToken.length() == 0) 
			{
				aBufStringToken.append(c);
			} 
			else 
			{
				if ((((c <'A') || (c > 'Z')) && ((c < 'a') || (c > 'z'))) || (i != aBufHelpText.length() - 1))
					i--;
				else
					aBufStringToken.append(c);
			}
			
			// A line break with nothing pending pads the line with spaces until less than a
			// space's width is left, which makes the check below close the line.
			if ((c == '\n') && (aBufStringToken.length() == 0))
			{
				while (aLineWidth - aEnoughLineWidth > fnt.charWidth(' '))
				{
					aBufStringLine.append(' ');
					aEnoughLineWidth += fnt.charWidth(' ');
				}
			} 
			else
			{
				// A token is placed when it fits the remaining width, or when the line is still
				// empty, so an overlong word is never split.
				if ((fnt.stringWidth(new String(aBufStringToken)) < aLineWidth - aEnoughLineWidth) || (aEnoughLineWidth == 0)) 
				{
					aBufStringLine.append(aBufStringToken);
					aEnoughLineWidth += fnt.stringWidth(new String(aBufStringToken));
					aBufStringToken.delete(0, aBufStringToken.capacity());
				} 
				else 
				{
					// A token that does not fit stays pending; padding closes this line and the
					// token starts the next one, which takes it even when it is wider than a
					// whole line.
					while (aLineWidth - aEnoughLineWidth > fnt.charWidth(' '))
					{
						aBufStringLine.append(' ');
						aEnoughLineWidth += fnt.charWidth(' ');
					}
				}
			}
			// A line closes when less than one 'B' width remains or the last character has been
			// read; a following '\r' is skipped together with the character after it, as for a
			// CRLF pair.
			if ((aLineWidth - aEnoughLineWidth < fnt.charWidth('B')) || (i == aBufHelpText.length() - 1)) 
			{
				aVecLines.addElement(new String(aBufStringLine));
				aBufStringLine.delete(0, aBufStringLine.capacity());
				aEnoughLineWidth = 0;
				this.lineCount++;
				if (i + 1 < aBufHelpText.length()) 
				{
					c = aBufHelpText.charAt(i + 1);
					if (c == '\r')
						i += 2;
				}
			}
			i++;
		}
		// A last word that did not fit on the last line gets a line of its own.
		if (aBufStringToken.length() > 0)
		{
			aVecLines.addElement(new String(aBufStringToken));
			this.lineCount++;
		}
		aBufHelpText.delete(0, aBufHelpText.length());
		// Content height counts 4 pixels of top margin, 2 pixels of spacing per line, the image
		// and 2 more pixels: 10 lines of a 12-pixel font with no image give 4 + 140 + 2 = 146.
		this.contentHeight = (4 + (2 + fnt.getHeight()) * this.lineCount + this.imageHeight + 2);
		this.visibleLines = (aClipHeight / (2 + fnt.getHeight()));
		this.firstLine = 0;
		// The thumb is the clip height scaled by how much of the content fits: a 100-pixel clip
		// over 146 pixels of content gives 68. thumbPos starts at the clip height, which
		// paintLines maps to the top of the track.
		this.thumbHeight = (aClipHeight * aClipHeight / this.contentHeight);
		this.thumbPos = aClipHeight;
		this.lines = new String[this.lineCount];
		for (i = 0; i < this.lineCount; i++)
			this.lines[i] = ((String) aVecLines.elementAt(i));
		aVecLines.removeAllElements();
		System.gc();
		
		this.highlightLine = 0;
		this.highlightWidth = 0;
		this.highlightChar = 0;
	}
	
	/**
	* handleKey
	* 参数---keyCode
	*/
	public final void handleKey(byte keyCode) 
	{
		// Codes 50, 56 and 53 are the characters '2', '8' and '5'; each shares its branch with 1,
		// 2 and 5.
		switch (keyCode) 
		{
			case 50:
			case 1:
			{
				if (this.scrollEnabled) 
				{
					// thumbPos stays at or above the clip height, so scrolling up stops at the
					// start; scrolling down stops once thumbPos reaches contentHeight, possibly
					// overshooting by less than one step.
					if (this.thumbPos > this.clipHeight) 
					{
						this.thumbPos -= this.scrollStep;
						this.textY += this.scrollStep;
					}
				}
				break;
			}
			case 56:
			case 2:
			{
				if (this.scrollEnabled) 
				{
					if (this.thumbPos < this.contentHeight)
					{
						this.thumbPos += this.scrollStep;
						this.textY -= this.scrollStep;
					}
				}
				break;
			}
			case 53:
			case 5:
			{
				if (!this.scrollEnabled) 
				{
					if (this.highlightLine < this.lineCount)
					{
						if (this.highlightLine == (this.firstLine + this.visibleLines))
							this.firstLine = (this.firstLine + this.visibleLines);
						else
							this.highlightLine = ((this.lineCount < this.firstLine + this.visibleLines) ?	this.lineCount : this.firstLine + this.visibleLines);
						this.highlightWidth = 0;
						this.highlightChar = 0;
					}
					else//全部显示完时按OK键，关闭帮助
					{
						owner.disposeHelp();
						owner.stageNo[0] = 0;
						owner.totalScore = 0;
					}
					// Both paged outcomes leave 100 in owner.pendingKey.
					owner.pendingKey = 100;
				}
				break;
			}
		}
	}
	
	/**
	* paintHighlight
	* 参数---g
	*/
	public final void paintHighlight(Graphics g) 
	{
		// Lines above highlightLine are drawn whole and the loop stops at the highlighted line, so
		// lines below it stay hidden; if highlightLine is past the page, the whole page is drawn.
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		g.setFont(this.font);
		g.setColor(this.color);
		for (int i = this.firstLine; i < this.firstLine + this.visibleLines; i++) 
		{
			if (i > this.lineCount - 1)
				break;
			int aDrawY = this.textY + (2 + this.font.getHeight()) * (i - this.firstLine);
			if (this.highlightLine == i) 
			{
				// Each call widens the clip by one character, then also takes any run of spaces in
				// the same call so blanks cost no extra frame; a finished line moves the highlight
				// to the next one.
				int aDrawWidth = this.font.charWidth(this.lines[i].charAt(this.highlightChar));
				this.highlightWidth += aDrawWidth;
				g.setClip(this.clipX, aDrawY, this.highlightWidth, this.font.getHeight());
				g.drawString(this.lines[i], this.clipX, aDrawY, 20);
				g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				this.highlightChar += 1;
				while ((this.highlightChar < this.lines[i].length()) && (this.lines[i].charAt(this.highlightChar) == ' ')) 
				{
					this.highlightWidth += this.font.charWidth(this.lines[i].charAt(this.highlightChar));
					this.highlightChar += 1;
				}
				if (this.highlightChar == this.lines[i].length()) 
				{
					this.highlightLine += 1;
					this.highlightWidth = 0;
					this.highlightChar = 0;
				}
				break;
			}
			else
				g.drawString(this.lines[i], this.clipX, aDrawY, 20);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}
	
	/**
	* paintLines
	* 参数---g
	*/
	public final void paintLines(Graphics g) 
	{
		if (this.scrollEnabled) 
		{
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			g.setColor(16777215);
			g.setColor(12040376);
			g.fillRect(this.clipX + this.clipWidth - 5, this.clipY, 4, this.clipHeight);
			g.setColor(16711680);
			// The thumb's bottom edge sits at thumbPos scaled from content height to clip height,
			// and the thumb extends thumbHeight above it.
			int aDrawPos = this.thumbPos * this.clipHeight / this.contentHeight;
			g.fillRect(this.clipX + this.clipWidth - 5, this.clipY + aDrawPos - this.thumbHeight, 4, this.thumbHeight);
			g.setFont(this.font);
			g.setColor(this.color);
			for (int i = 0; i < this.lineCount; i++)
				g.drawString(this.lines[i], this.clipX, this.textY + this.imageHeight + 2 + (2 + this.font.getHeight()) * i, 20);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		} 
		else 
		{
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			g.setFont(this.font);
			g.setColor(this.color);
			// Paged drawing without the reveal shows the current page whole.
			for (int i = this.firstLine; i < this.firstLine + this.visibleLines; i++) 
			{
				if (i > this.lineCount - 1)
					break;
				int aDrawY = this.textY + (2 + this.font.getHeight()) * (i - this.firstLine);
				g.drawString(this.lines[i], this.clipX, aDrawY, 20);
			}
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}
}
