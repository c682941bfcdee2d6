// Stand-in for the platform's ways of routing a job to a server.
package kd.bos.schedule.api;

public enum RouteMode {
    SHARDINGTASK
}
