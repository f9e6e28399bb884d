package dk.ralvotra.babyapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest's permission declaration; the name is used exactly as
         * written there.
         */
        public static final String MAPS_RECEIVE="dk.ralvotra.gravidfull.permission.MAPS_RECEIVE";
    }
}
