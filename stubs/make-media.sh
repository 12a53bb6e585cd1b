#!/usr/bin/env bash
# Stand-in for the streaming service's episode media, which can't be had here: generates with
# Debian's ffmpeg, into stubs/media/ (gitignored), what the replacement API server hands out for
# every episode: an 11.5-minute test picture in two qualities (video_360.mp4, video_720.mp4),
# each with two audio languages (kor, ara) and an embedded Arabic subtitle track (ara), and the
# episodes' Arabic subtitles as an SRT in windows-1256 (subs_ar.srt).
# Usage: bash stubs/make-media.sh   (a minute or two on 2 cores; skips files that exist)
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p media
cd media
SECONDS_LONG=690

if [ ! -s subs_ar.srt ]; then
    # One line every 10 seconds, saying where in the video it belongs.
    : > subs_utf8.srt
    for ((i = 0; i < SECONDS_LONG / 10; i++)); do
        s=$((i * 10))
        printf '%d\n%02d:%02d:%02d,000 --> %02d:%02d:%02d,000\nترجمة عربية تجريبية عند الدقيقة %d والثانية %d\n\n' \
            $((i + 1)) $((s / 3600)) $((s / 60 % 60)) $((s % 60)) \
            $(((s + 8) / 3600)) $(((s + 8) / 60 % 60)) $(((s + 8) % 60)) $((s / 60)) $((s % 60)) >> subs_utf8.srt
    done
    iconv -f UTF-8 -t WINDOWS-1256 subs_utf8.srt > subs_ar.srt.tmp
    mv subs_ar.srt.tmp subs_ar.srt
fi

encode() { # $1 = height, $2 = width, $3 = video bitrate
    local out="video_$1.mp4"
    [ -s "$out" ] && return 0
    # One minute of picture is encoded and looped (stream copy) to the full length: fast on 2 cores.
    ffmpeg -hide_banner -loglevel error -y -f lavfi -i "testsrc=size=$2x$1:rate=24:duration=60" \
        -c:v libx264 -preset ultrafast -b:v "$3" -g 48 -pix_fmt yuv420p "clip_$1.mp4"
    ffmpeg -hide_banner -loglevel error -y \
        -stream_loop -1 -i "clip_$1.mp4" \
        -f lavfi -i "sine=frequency=440:sample_rate=44100:duration=$SECONDS_LONG" \
        -f lavfi -i "sine=frequency=660:sample_rate=44100:duration=$SECONDS_LONG" \
        -sub_charenc UTF-8 -i subs_utf8.srt \
        -map 0:v -map 1:a -map 2:a -map 3:s -t "$SECONDS_LONG" \
        -c:v copy -c:a aac -b:a 48k -ac 1 -c:s mov_text \
        -metadata:s:a:0 language=kor -metadata:s:a:0 title="한국어" \
        -metadata:s:a:1 language=ara -metadata:s:a:1 title="العربية" \
        -metadata:s:s:0 language=ara -metadata:s:s:0 title="العربية" \
        -movflags +faststart "$out.tmp.mp4"
    mv "$out.tmp.mp4" "$out"
    rm -f "clip_$1.mp4"
}
encode 360 640 250k
encode 720 1280 600k
echo "media ready in $(pwd)"
