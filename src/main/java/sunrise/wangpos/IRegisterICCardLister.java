/*
 * Single callback with no arguments, fired once a card is ready.
 */
package sunrise.wangpos;

/** Told when a POS reader has a card in its slot, ready for APDUs. */
public interface IRegisterICCardLister {
    void ready();
}
