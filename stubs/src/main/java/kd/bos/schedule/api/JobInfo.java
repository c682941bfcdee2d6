// Stand-in for the platform's job to schedule: the task class to run and its params (the stand-in
// keeps what it runs by; the other settings change nothing in one process).
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private Map<String, Object> params;
    private String name;
    private String taskClassname;
    private String number;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByUserId(long userId) {
    }

    public void setRunByLang(Lang lang) {
    }

    public void setRouteMode(RouteMode routeMode) {
    }

    public void setAppId(String appId) {
    }

    public void setRunConcurrently(boolean runConcurrently) {
    }
}
