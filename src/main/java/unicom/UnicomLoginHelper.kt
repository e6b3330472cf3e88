package unicom

/** The Unicom login step whose failures kinds 4 and 5 report. */
class UnicomLoginHelper
