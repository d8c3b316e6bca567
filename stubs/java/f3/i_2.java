package f3;

/** Stand-in for the shrunk app's image size type (no registry serves it); nothing is called on it. */
public interface i_2 {
}
