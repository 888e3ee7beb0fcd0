package fennetor;

/** ShortPoint: 2D point with short coordinates */
public class ShortPoint
{
        //! Constructors
        public ShortPoint() {x=y=0;}
        /**
         * Stores the values as given; the default constructor places the point at (0, 0).
         */
        public ShortPoint(short _x, short _y){x=_x;y=_y;};
        //! Public members
        public short x;
        public short y;

};
