/*
 * Builds an unmodifiable set from an array, rejecting null or repeated elements.
 */
package com.google.firebase.heartbeatinfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class HeartBeatInfoStorage$$ExternalSyntheticBackport1
{
  // Unmodifiable set of the given elements; rejects null and duplicate elements.
  public static Set m(Object[] elements)
  {
    HashSet set = new HashSet<>(elements.length);
    for (Object element : elements)
    {
      // A null element throws NullPointerException before it reaches the set.
      Objects.requireNonNull(element);
      // add returns false for an element already present, so {a, a} throws on the second a.
      if (!set.add(element))
      {
        throw new IllegalArgumentException("duplicate element: " + element);
      }
    }
    return Collections.unmodifiableSet(set);
  }

}
