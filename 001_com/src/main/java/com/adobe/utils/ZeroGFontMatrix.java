/*
 * Builds a shared set of fonts and dialog dimensions once, scaled to how wide text renders on the
 * current display. initFonts measures a sample line in 12-point Dialog to choose a scale level of
 * 0, 1 or 2 and subtracts it from each base point size. It then measures the heading and body
 * fonts to grow the dialog height and offset, and measures a text font to widen the dialog. Many
 * public fields are aliases that hold the same Font object as another field.
 */
package com.adobe.utils;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * A utility class to load all font names and scale sizes statically.
 */
public class ZeroGFontMatrix
{   
    /* Some of these fonts only differ by name, unfortunately */
    
    public static Font smallFont, smallFontAlias, boldFont, boldFontAlias, boldFontAliasTwo, textFont,
        regularFontAlias, regularFont, boldFontTwelve, regularFontAliasTwo, boldFontThirteen, largeFont, smallFontAliasTwo, boldFontAliasThree, boldFontTen, 
        textFontAlias, headingFont, plainFontTwelve, smallFontAliasThree, regularFontAliasThree, tinyFont,
        largeFontAlias, plainFontTwelveAlias, textFontAliasTwo, regularFontAliasFour, regularFontAliasFive,
        monospacedFont, regularFontAliasSix, regularFontAliasSeven, smallFontAliasFour, headingFontAlias,
        subheadingFont, regularFontAliasEight;
        
    /**
     * initFonts sets scaleLevel only when the sample text is too wide and never resets it, so the
     * value carries over between calls. The fontName field is fixed to SansSerif on first use.
     */
    private static int scaleLevel = 0, styleFlag = Font.PLAIN;
    private static String fontName = null;
    
    public static int dialogWidth, dialogHeight;
    public static int dialogOffset;
    
    /**
     * Local Method to dynamically load all the fonts in the class.
     * Also we scale the font down by 1 or 2 font sizes depending on
     * font width requirements.
     */
    public static void initFonts()
    {
        styleFlag = Font.PLAIN;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        int neededWidth = 0;
        FontMetrics fontinfo = toolkit.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        neededWidth = fontinfo.stringWidth("I do NOT accept the terms of the License Agreement");
        // Text wider than 345 pixels by 1 to 15 pixels gives level 1, and by more than 15 gives
        // level 2. For example, a 355-pixel width is 10 over, which gives level 1.
        neededWidth -= 345;
        if (neededWidth > 0)
        {
            if (neededWidth > 15)
                scaleLevel = 2;
            else
                scaleLevel = 1;
        }
        
        String fontName = getFontName();
        String font2Name = getDefaultFontName();
        // The small font drops at most one point, so it is 9 at both level 1 and level 2, while
        // other fonts drop by the full level (regular 12 becomes 10 at level 2).
        smallFont = new Font(fontName, Font.PLAIN, 10 - (scaleLevel <= 0 ? 0 : 1));
        tinyFont = new Font(fontName, Font.PLAIN, 9 - scaleLevel);
        smallFontAlias = smallFont;
        textFont = new Font(font2Name, Font.PLAIN, 12 - scaleLevel);
        regularFont = new Font(fontName, Font.PLAIN, 12 - scaleLevel);
        boldFontTwelve = new Font(fontName, Font.BOLD, 12 - scaleLevel);
        largeFont = new Font(fontName, Font.PLAIN, 14 - scaleLevel);
        regularFontAlias = regularFont;
        regularFontAliasTwo = regularFont;
        smallFontAliasTwo = smallFont;
        textFontAlias = textFont;    
        monospacedFont = new Font("Monospaced", Font.PLAIN, 12 - scaleLevel);
        regularFontAliasSix = regularFont;
        smallFontAliasThree = smallFont;
        regularFontAliasThree = regularFont;
        textFontAliasTwo = textFont;
        regularFontAliasFour = regularFont;
        smallFontAliasFour = smallFont;
        boldFontTen = new Font(fontName, Font.BOLD, 10 - scaleLevel);
        // boldFont and its three aliases all share the 12-point bold object.
        boldFont = boldFontTwelve;
        boldFontAlias = boldFont;
        boldFontAliasTwo = boldFont;
        boldFontAliasThree = boldFont;
        boldFontThirteen = new Font(fontName, Font.BOLD, 13 - scaleLevel);
        // styleFlag is reset to PLAIN at the start of each call, so these fonts are plain too.
        plainFontTwelve = new Font(fontName, styleFlag, 12 - scaleLevel);
        largeFontAlias = new Font(fontName, styleFlag, 14 - scaleLevel);
        plainFontTwelveAlias = new Font(fontName, styleFlag, 12 - scaleLevel);
        headingFont = new Font(font2Name, styleFlag, 16 - scaleLevel);
        regularFontAliasFive = regularFont;
        headingFontAlias = new Font(font2Name, styleFlag, 16 - scaleLevel);
        subheadingFont = new Font(font2Name, styleFlag, 14 - scaleLevel);
        regularFontAliasSeven = regularFont;
        regularFontAliasEight = regularFont;

        int fontHeight = 0;
        int offset = 0;
        
        fontinfo = toolkit.getFontMetrics(headingFont);
        fontHeight = fontinfo.getAscent() + fontinfo.getDescent();
        fontinfo = toolkit.getFontMetrics(plainFontTwelve);
        fontHeight += fontinfo.getAscent() + fontinfo.getDescent();

        // When the combined heading and body height is over 37 pixels, the dialog grows by the
        // excess plus 3. For example, a total of 41 gives offset 7, height 407 and dialogOffset
        // 110 + 3 = 113.
        fontHeight -= 37;
        offset = fontHeight <= 0 ? 0 : fontHeight + 3;
        
        dialogHeight = 400 + offset;

        if (offset > 0)
        {
            dialogOffset = 110 + (offset / 2);
        }
        else
        {
            dialogOffset = 110;
        }
        
        // Width beyond 325 pixels in the text font is added to a base of 608, capped at 670. For
        // example, 350 pixels adds 25, giving a width of 633.
        fontinfo = toolkit.getFontMetrics(textFontAliasTwo);
        neededWidth = fontinfo.stringWidth("I do NOT accept the terms of the License Agreement");
        neededWidth -= 325;
        offset = neededWidth <= 0 ? 0 : neededWidth;
        
        dialogWidth = Math.min(608 + offset, 670);
    }
    
    public static int getScaleLevel()
    {
        return scaleLevel;
    }
    
    /**
     * Spaces are dropped and letters lowercased, so "Sans Serif" and "sansserif" compare equal.
     */
    private static String normalizeName(String name)
    {
        StringBuffer normalized = new StringBuffer();
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] != ' ')
                normalized.append(chars[i]);
        }
        
        return normalized.toString().toLowerCase();
    }

    /**
     * True when the family the toolkit resolves for the normalised name normalises back to that
     * same name. The method also prints both names to standard output.
     */
    private static boolean fontFamilyMatches(String name)
    {
        System.out.println("checking: " + normalizeName(new Font(normalizeName(name), Font.PLAIN, 1).getFamily()) + " = " + normalizeName(name));
        return normalizeName(new Font(normalizeName(name), Font.PLAIN, 1).getFamily()).equals(normalizeName(name));
    }
    
    private static String getFontName()
    {
        if (fontName == null)
        {
            fontName ="SansSerif";
        }
        return fontName;
    }
    
    /**
     * Both name getters return the same name, so text and heading fonts use the same family as
     * every other font here.
     */
    private static String getDefaultFontName()
    {
        return getFontName();
    }
    
    /**
     * Runs initFonts when the class is first loaded, so the fields are set before any static
     * access.
     */
    static
    {
        initFonts();
    }
}
