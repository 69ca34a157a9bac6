package com.google.firebase.heartbeatinfo;

import java.util.Set;

public final class HeartBeatInfoStorage$$ExternalSyntheticBackport0
{
  // Unmodifiable set holding a single non-null element.
  public static Set m(Object obj)
  {
    // A null argument throws NullPointerException in the backing method, so the set never holds
    // null.
    return HeartBeatInfoStorage$$ExternalSyntheticBackport1.m(new Object[]{obj});
  }

}
