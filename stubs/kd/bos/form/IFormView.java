/*
 * Stand-in for the platform's form view (the platform is the host and can't be had);
 * services called through the host get none.
 */
package kd.bos.form;

public interface IFormView {
}
