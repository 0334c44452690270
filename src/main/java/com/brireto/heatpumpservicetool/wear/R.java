package com.brireto.heatpumpservicetool.wear;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2130771968;
        public static int aux_management = 2130771969;
        public static int aux_runtime = 2130771970;
        public static int channel = 2130771971;
        public static int cooling = 2130771972;
        public static int daily = 2130771973;
        public static int defrost = 2130771974;
        public static int enter_connection = 2130771975;
        public static int failed = 2130771976;
        public static int graph = 2130771977;
        public static int graph_points = 2130771978;
        public static int heat = 2130771979;
        public static int heat_management = 2130771980;
        public static int heating = 2130771981;
        public static int heating_runtime = 2130771982;
        public static int host_hint = 2130771983;
        public static int loading = 2130771984;
        public static int monthly = 2130771985;
        public static int permission = 2130771986;
        public static int pin_hint = 2130771987;
        public static int priority = 2130771988;
        public static int read = 2130771989;
        public static int unavailable = 2130771990;
        public static int weekly = 2130771991;
        public static int yearly = 2130771992;
    }
}
