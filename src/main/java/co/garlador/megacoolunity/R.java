package co.garlador.megacoolunity;

public final class R {
    public static final class string {
        public static final int garlador_app_identifier = 2131034139;
        public static final int garlador_app_scheme = 2131034140;
        public static final int garlador_link_domain = 2131034143;
    }

    public static final class xml {
        public static final int garlador_paths = 2130968576;
    }
}
