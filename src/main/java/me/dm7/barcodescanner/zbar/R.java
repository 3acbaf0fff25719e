package me.dm7.barcodescanner.zbar;

public final class R {
    public static final class attr {
        /**
         * Defines whether to scale the scan preview surface to fill the available space in its parent container.
         *
         * @attr ref me.dm7.barcodescanner.zbar.R.styleable#BarcodeScannerView_shouldScaleToFill
         */
        public static final int shouldScaleToFill = 0x7f0100a8;
    }
    public static final class color {
        /** Color of viewfinder borders.
         */
        public static final int viewfinder_border = 0x7f0c0078;
        /** Color of the viewfinder laser.
         */
        public static final int viewfinder_laser = 0x7f0c0079;
        /** Color of viewfinder mask.
         */
        public static final int viewfinder_mask = 0x7f0c007a;
    }
    public static final class integer {
        /** Length of the viewfinder's border lines.
         */
        public static final int viewfinder_border_length = 0x7f090000;
        /** Width of the viewfinder's border lines.
         */
        public static final int viewfinder_border_width = 0x7f090001;
    }
    public static final class styleable {
        /** Attributes that can be used with a BarcodeScannerView.
         * @attr ref me.dm7.barcodescanner.zbar.R.styleable#BarcodeScannerView_shouldScaleToFill
         */
        public static final int[] BarcodeScannerView = {
            0x7f0100a8
        };
        /**
          <p>Defines whether to scale the scan preview surface to fill the available space in its parent container.
          @attr name me.dm7.barcodescanner.zbar:shouldScaleToFill
        */
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }
}
