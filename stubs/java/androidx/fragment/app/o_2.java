package androidx.fragment.app;

/** Stand-in for a shrunk fragment type that j_2 names (no registry serves it). */
public class o_2 {
}
