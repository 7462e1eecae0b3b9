// Part of a small working replacement of the EasyImage picker, written for this project.
// Base class for the callbacks passed to EasyImage.handleActivityResult; subclasses implement
// all three methods.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
}
