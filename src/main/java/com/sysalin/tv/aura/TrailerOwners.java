/*
 * The newest claimant is on top: claiming again moves an owner to the top, release removes it
 * wherever it sits, and only the top owner is allowed, or only null when the stack is empty.
 */
package com.sysalin.tv.aura;

import java.util.ArrayList;
import java.util.List;

/** Small ownership stack for shared trailer surfaces, independent of Android. */
public final class TrailerOwners {
    private final List<Object> stack = new ArrayList<>();
    public synchronized void claim(Object owner) { if (owner == null) throw new IllegalArgumentException(); release(owner); stack.add(owner); }
    public synchronized void release(Object owner) { stack.removeIf(value -> value == owner); }
    public synchronized boolean allows(Object owner) { if (stack.isEmpty()) return owner == null; return stack.get(stack.size() - 1) == owner; }
}
