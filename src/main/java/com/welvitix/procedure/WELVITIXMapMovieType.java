/*
 * Maps the integer codes 1 to 7 to map-movie variants and answers, for each variant, whether
 * content changes, whether an initial configuration is present, and whether lattice coordinates
 * are used.
 */
package com.welvitix.procedure;

public enum WELVITIXMapMovieType {

    FIXED_CONTENT(1),
    CHANGING_CONTENT(2),
    FIXED_CONTENT_INIT_CONF(3),
    CHANGING_CONTENT_INIT_CONF(4),
    FIXED_CONTENT_INIT_CONF_LATTICE_COORDS(5),
    CHANGING_CONTENT_INIT_CONF_LATTICE_COORDS(6),
    FIXED_CONTENT_LATTICE_COORDS(7);
    
    private int code;
    
    private WELVITIXMapMovieType(int code){
        this.code = code;
    }
    
    
    public int getCode() {
        return code;
    }

    /**
     * Linear search over all constants; an unknown code such as 0 or 8 returns null, so callers
     * must handle a missing type.
     */
    public static WELVITIXMapMovieType forCode(int code){
        for(WELVITIXMapMovieType type:WELVITIXMapMovieType.values()){
            if(type.code == code){
                return type;
            }
        }
        return null;
    }

    public boolean isContentChanging() {
        return this == CHANGING_CONTENT
                || this == CHANGING_CONTENT_INIT_CONF
                || this == CHANGING_CONTENT_INIT_CONF_LATTICE_COORDS;
    }

    public boolean isInitialConfPresent() {
        return this == FIXED_CONTENT_INIT_CONF
                || this == CHANGING_CONTENT_INIT_CONF
                || this == FIXED_CONTENT_INIT_CONF_LATTICE_COORDS
                || this == CHANGING_CONTENT_INIT_CONF_LATTICE_COORDS;
    }

    /**
     * True for the three constants whose names end in LATTICE_COORDS, for example code 7 but not
     * code 3.
     */
    public boolean isLatticeCoordinates() {
        return this == FIXED_CONTENT_INIT_CONF_LATTICE_COORDS
                || this == CHANGING_CONTENT_INIT_CONF_LATTICE_COORDS
                || this == FIXED_CONTENT_LATTICE_COORDS;
    }
}
