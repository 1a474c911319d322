/**
 * One row of road: its edges and centre, the edges in pixels and the roadside signs.
 */
public class RoadSegment {

    public int left, right, center, leftOffset, rightOffset, leftSign, rightSign;
}
