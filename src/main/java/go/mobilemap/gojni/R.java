package go.mobilemap.gojni;

// Empty resource class for the bound native package.
public final class R {
  private R() {}
}
