// Page side of the app's IPC channel (a String.format template: both placeholders are the window handle).
// The page posts to and listens on window.<handle>.messageChannel.port2; the app's messages arrive there,
// and what the page posts reaches the app through AndroidInterface.onMessage as JSON text.
(function () {
    if (window.%s) {
        return;
    }
    var channel = new MessageChannel();
    channel.port1.onmessage = function (event) {
        var data = event.data;
        AndroidInterface.onMessage(typeof data === 'string' ? data : JSON.stringify(data));
    };
    window.%s = { messageChannel: channel };
})();
