/*
 * Abstract value type that exposes two strings and a flag, built through the nested abstract
 * builder, whose setters return the builder for chaining.
 */
package h;

public abstract class c_2 {

  abstract static class a_2 {
    abstract a_2 b(String id);

    abstract a_2 c(boolean limitAdTrackingEnabled);

    abstract a_2 d(String providerPackage);

    abstract c_2 a();
  }

  c_2() {
  }

  static a_2 a() {
    return new g_2.b_2();
  }

  public abstract String b();

  public abstract String c();

  public abstract boolean d();
}
