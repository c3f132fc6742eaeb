/*
 * Splits a script into lines and reads each line as a keyword followed by arguments separated by
 * whitespace. parse fills lines and rewinds position to 0. For each line, a caller calls
 * nextKeywordIndex, then reads arguments with nextInt or nextToken, then calls advance. All
 * readers share tokenStart and tokenEnd, so each read resumes where the previous one stopped on
 * the current line.
 */
package unnamed;

public class CommandTokenizer
{
  private int position;
  private int tokenStart;
  private int tokenEnd;
  /**
   * Capacity is 1024 lines; parse writes from index 0 and clearLines nulls every slot without
   * touching position or lineCount.
   */
  private String[] lines = new String[1024];
  private int lineCount;

  private static final String[] KEYWORDS = { "walk", "fire", "wait", "dead", 
    "pause", "walk_end", "disactive", "mov_camera", "show", "active", "time", 
    "passLevel", "roll", "throw", "roll_end", "throw_end", "air_bomb", "over", 
    "tank_fire", "mov_camera_force", "reset_camera_force", "key_study" };

  public final int nextInt()
  {
    String token = scanToken();
    if (token == null) {
      // When the line has no more tokens this returns 16777215. A token that is not a number makes
      // Integer.parseInt throw NumberFormatException.
      return 16777215;
    }

    return Integer.parseInt(token);
  }

  public final String nextToken()
  {
    String token = scanToken();
    if (token == null) {
      return ScriptRunner.NO_STRING;
    }

    return token;
  }

  public final int nextKeywordIndex()
  {
    if (this.position >= this.lineCount) {
      return -1;
    }

    // Rewinds to column 0 so the keyword is always the line's first token. parse does not reset
    // the cursor, so this must be the first read after parse.
    this.tokenEnd = (this.tokenStart = 0);
    String token = scanToken();
    if (token == null) {
      return -1;
    }

    int length = KEYWORDS.length;
    for (int i = 0; i < length; ++i) {
      if (token.compareTo(KEYWORDS[i]) == 0) {
        return i;
      }
    }

    // An unknown word returns -2, so it differs from -1, which means past the last line or no
    // token.
    return -2;
  }

  private final boolean isSpace(char c)
  {
    return (c == ' ') || (c == '\t') || (c == '\n') || (c == '\r');
  }

  /**
   * Indexes lines[position], so it needs position < lineCount. On "walk 10 20" successive calls
   * return "walk" (end 4), "10" (start 5, end 7), then "20".
   */
  private final String scanToken()
  {
    this.tokenStart = this.tokenEnd;

    int length = this.lines[this.position].length();
    while ((this.tokenStart < length) && 
      (isSpace(this.lines[this.position].charAt(this.tokenStart)))) {
      ++this.tokenStart;
    }
    if (this.tokenStart >= length) {
      return null;
    }
    this.tokenEnd = this.tokenStart;
    while ((this.tokenEnd < length) && 
      (!(isSpace(this.lines[this.position].charAt(this.tokenEnd))))) {
      ++this.tokenEnd;
    }
    return this.lines[this.position].substring(this.tokenStart, this.tokenEnd);
  }

  public final void advance()
  {
    ++this.position;
  }

  public final int getPosition()
  {
    return this.position;
  }

  public final void clearLines()
  {
    for (int i = 0; i < 1024; ++i)
      this.lines[i] = null;
  }

  private final void reset()
  {
    this.position = 0;
    this.lineCount = 0;
  }

  public final void parse(String text)
  {
    reset();
    int length = text.length();
    int index = 0; this.lineCount = 0;
    while ((index < length) && (isSpace(text.charAt(index)))) {
      ++index;
    }
    while (index < length)
    {
      // Only '\r' ends a line, and a text split only by '\n' stays one line. A following '\n',
      // blank lines and blanks before the next line are skipped below.
      int end = text.indexOf('\r', index);
      if (end == -1) {
        end = length;
      }
      this.lines[(this.lineCount++)] = text.substring(index, end);

      System.out.println(new StringBuffer()
        .append("~~~~~~~~:").append(this.lines[(this.lineCount - 1)])
        .toString());
      for (index = end; (index < length) && (isSpace(text.charAt(index))); ++index);
    }
  }
}
