package t9;

/** Stand-in for the shrunk app's continuation type (no registry serves it); nothing is called on it. */
public interface e_2 {
}
