/*
 * Checks the Dynmap-style compat layer: Html.toText turns marker descriptions into plain lines,
 * and an area made through CompatMarkers keeps its Y range through a corner change and shows up in
 * Fenvevo.map() under its set's id.
 */
package app.fenvevo.compat.dynmap

import app.fenvevo.api.map.Fenvevo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompatMarkersTest {
    @Test
    fun `HTML descriptions become plain lines, plain text stays as it is`() {
        assertEquals("Bakery\nBread & cakes", Html.toText("<b>Bakery</b><br/>Bread &amp; cakes"))
        // Block tags end a line, runs of spaces collapse to one, and the trailing br adds no empty
        // line.
        assertEquals("Owner: Alex\nOpen: 9 to 5\nlast line", Html.toText("<div>Owner: <i>Alex</i></div>\n  <p>Open:   9 to 5</p>last line<br>"))
        assertEquals("a\n\nb", Html.toText("a<br><br>b"))
        assertEquals("x < y \u00e9 \"q\" &bogus;", Html.toText("x &lt; y &#233; &#x22;q&#34; &bogus;"))
        assertEquals("kept", Html.toText("<!-- <br> hidden -->kept"))
        // Text with no tags keeps its spacing, its newline and a lone < unchanged.
        assertEquals("  two\nlines < three ", Html.toText("  two\nlines < three "))
        assertEquals("", Html.toText(null))
    }

    @Test
    fun `an area keeps the Y range set on it when its corners change`() {
        val set = CompatMarkers(Fenvevo.map()).createMarkerSet("test.claims", "Claims", null, false)
        val area = set.createAreaMarker("home", "Home", false, "world", doubleArrayOf(0.0, 10.0, 10.0), doubleArrayOf(0.0, 0.0, 10.0), false)
        // Given as 80 then 40, the range is stored low to high, as minY 40 and maxY 80 show.
        area.setRangeY(80.0, 40.0)
        // Setting corner 3 on a three-corner area adds a fourth corner, which the stored xs size
        // of 4 shows.
        area.setCornerLocation(3, 0.0, 10.0)
        area.setDescription("<p>Alex's</p>")
        val stored = Fenvevo.map().layers().single { it.id() == "test.claims" }.areas().single()
        assertTrue(stored.hasHeight())
        assertEquals(listOf(40.0, 80.0, 4.0), listOf(stored.minY(), stored.maxY(), stored.xs().size.toDouble()))
        assertEquals("Alex's", stored.detail())
        set.deleteMarkerSet()
    }
}
