// Stand-in for the host platform (kd.bos.context): the context of the request a task runs in (the stand-in has one user, so it carries nothing).
package kd.bos.context;

public class RequestContext {
}
