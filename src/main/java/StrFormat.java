/**
 * Breaks a message into lines for the error dialog.
 */
class StrFormat
{
    /**
     * Returns the message with a newline in place of the space that ends each line. A word longer
     * than a line stands on a line of its own.
     */
    public String formatLine(String message)
    {
        // Lines are broken at the last space before this many characters.
        final int lineWidth = 50;
        StringBuffer lines = new StringBuffer();
        int lineLength = 0;
        String[] words = message.split(" ");
        for (int i = 0; i < words.length; i++)
        {
            if (lineLength > 0 && lineLength + 1 + words[i].length() > lineWidth)
            {
                lines.append("\n");
                lineLength = 0;
            }
            else if (i > 0)
            {
                lines.append(" ");
                lineLength++;
            }
            lines.append(words[i]);
            lineLength += words[i].length();
        }
        return lines.toString();
    }
}
