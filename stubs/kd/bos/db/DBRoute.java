/*
 * Stand-in for the platform's database route (the platform is the host and can't be had):
 * every route leads to the one database that DB's settings name.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
