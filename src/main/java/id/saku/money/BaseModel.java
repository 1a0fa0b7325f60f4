/*
 * Declares an empty abstract base class with no members or behavior.
 */
package id.saku.money;

public abstract class BaseModel {
}
