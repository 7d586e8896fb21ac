// Evaluated by ExpressionExecutorRhino in an expression's own scope when the formatting runs with a
// fixed date ($system.FixedDate): there a Date made without arguments, Date() and Date.now() give
// that date; every other use of Date is the standard one. The global scope stays untouched.
this.Date = (function (NativeDate, fixed) {
    var time = Number(typeof fixed.getTime === 'function' ? fixed.getTime() : fixed);
    function FixedDate(year, month, day, hours, minutes, seconds, ms) {
        if (!(this instanceof FixedDate)) {
            return new NativeDate(time).toString();
        }
        switch (arguments.length) {
            case 0: return new NativeDate(time);
            case 1: return new NativeDate(year);
            default: return new NativeDate(year, month, day === undefined ? 1 : day, hours || 0, minutes || 0,
                    seconds || 0, ms || 0);
        }
    }
    FixedDate.prototype = NativeDate.prototype;
    FixedDate.now = function () { return time; };
    FixedDate.parse = NativeDate.parse;
    FixedDate.UTC = NativeDate.UTC;
    return FixedDate;
})(this.Date, $system.FixedDate);
