package co.ellazo.babblecode;

import co.ellazo.applesoft.DiaApplesoft;

/**
 * The dialect that hook code in the ini files is written in: Applesoft syntax with whole variable
 * names, so that the hook arguments arg1, arg2 ... stay apart.
 */
public class DiaBCODE extends DiaApplesoft {

	@Override
	public void Init() {
		super.Init();
		// These are set after super.Init so that the parent's own values for them are overwritten,
		// not the other way round.
		MaxVariableLength = -1;
		Title = "BCODE";
	}

}
