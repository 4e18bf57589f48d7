// Stand-in for Facebook Audience Network's Ad: any ad unit.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
