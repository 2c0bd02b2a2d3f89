// Stand-in internals: the runner's further step kinds (upload, progress...), added where a job needs them.
package kd.bos.runner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

final class Steps {
    private Steps() {
    }

    static void run(FormRunner runner, FormView view, JSONObject step) {
        throw new IllegalArgumentException("unknown step " + step.toJSONString());
    }
}
