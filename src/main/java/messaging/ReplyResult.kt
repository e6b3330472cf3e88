package messaging

/** The messaging code's name for a method call's answer. */
typealias ReplyResult = result.ResultCallback
