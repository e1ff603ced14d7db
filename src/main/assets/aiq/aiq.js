/*
 * The aiq JS runtime that ships with the app and is copied into every downloaded web app as
 * aiq/aiq.js. The native bridges (window.aiqInternalCore, aiqInternalDataSync, ...) take callback
 * ids and answer through the aiq._internal functions below.
 */
(function (window) {
    'use strict';

    var callbacks = {};
    var nextId = 1;
    var aiq = window.aiq = window.aiq || {};

    // The bridges pass these error names as bare identifiers.
    ['IdNotFoundError', 'ConnectionError', 'ResourceNotFoundError', 'NameNotFoundError',
        'InvalidArgumentError', 'ContainerError', 'OutOfMemoryError'].forEach(function (name) {
        window[name] = name;
    });

    function decode(arg) {
        if (!arg) {
            return undefined;
        }
        var text = decodeURIComponent(escape(window.atob(arg.replace(/-/g, '+').replace(/_/g, '/'))));
        try {
            return JSON.parse(text);
        } catch (notJson) {
            return text;
        }
    }

    function call(id, args, cleanup) {
        var callback = callbacks[id];
        if (cleanup) {
            delete callbacks[id];
        }
        if (typeof callback === 'function') {
            callback.apply(null, args);
        }
    }

    aiq._internal = {
        /** Keeps a function and answers the id a bridge call takes for it ('0' for none). */
        register: function (callback) {
            if (typeof callback !== 'function') {
                return '0';
            }
            var id = String(nextId++);
            callbacks[id] = callback;
            return id;
        },

        fireCallback: function (id, arg, cleanup, useApply) {
            var value = decode(arg);
            call(id, useApply && Array.isArray(value) ? value : [value], cleanup);
        },

        /** A success without a value; the other two ids of the same call are dropped with it. */
        fireCallbackWithString: function (id, failureId, errorId, cleanup) {
            call(id, [], cleanup);
            if (cleanup) {
                delete callbacks[failureId];
                delete callbacks[errorId];
            }
        },

        fireFailureCallback: function (id, arg, error, details) {
            call(id, [decode(arg), error, decode(details)], true);
        },

        triggerEvent: function (id, event, arg, cleanup, useApply) {
            var value = decode(arg);
            call(id, (useApply && Array.isArray(value) ? value : [value]).concat([event]), cleanup);
        },

        /** The app is paused: its onPause handler may answer a state to keep. */
        pause: function () {
            var state = typeof aiq.onPause === 'function' ? aiq.onPause() : '';
            window.aiqInternalCore.finishPause(state === undefined || state === null ? '' : String(state));
        },

        resume: function (state) {
            if (typeof aiq.onResume === 'function') {
                aiq.onResume(state);
            }
            window.aiqInternalCore.finishResume();
        }
    };

    // The start-up handshake: the page tells the native side it uses the API and is ready to
    // be resumed (resume above answers with the state the last pause kept).
    if (window.aiqInternalCore) {
        aiq._internal.applicationId = window.aiqInternalCore.getApplicationId();
        window.aiqInternalCore.beginResume();
    }
})(window);
